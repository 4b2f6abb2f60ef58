/*
 * Shows OptionsBottomSheet with the bundle keys the adapters fill, and checks the header title,
 * the rows built from one menu resource, and that a tap reaches the listener with the sheet's
 * fragment tag and then closes the sheet. The root's RecyclerView is measured and laid out by hand
 * so that its view holders exist before a row is clicked.
 */
package app.folder.options

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vqp.cod.live.R

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class OptionsBottomSheetTest {

    @Test
    fun tappedItemGoesToTheListenerWithTheSheetTag() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val chosen = ArrayList<Pair<String?, Int>>()
        val sheet = OptionsBottomSheet()
        // the arguments as the adapters build them
        val bundle = Bundle()
        // One OptionItem naming a menu resource; the sheet turns that menu's items into rows.
        bundle.putParcelableArrayList("options", arrayListOf(OptionItem(R.menu.menu_main, null)))
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", "A song")
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle
        sheet.listener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(tag: String?, option: MenuOption) {
                chosen.add(tag to option.id)
            }
        }
        // The tag "custom" given here is what the listener must receive.
        sheet.show(activity.supportFragmentManager, "custom")
        shadowOf(Looper.getMainLooper()).idle()

        val root = sheet.requireView()
        assertEquals("A song", root.findViewById<TextView>(R.id.bsheet_header_title).text.toString())
        // The first RecyclerView among the root's direct children.
        val list = (0 until (root as ViewGroup).childCount).map { root.getChildAt(it) }.first { it is RecyclerView } as RecyclerView
        // An exact width with an unspecified height lets every row be laid out, so each has a
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 480, list.measuredHeight)
        // menu_main lists search, play all and share in that order
        assertEquals(3, list.adapter!!.itemCount)
        // Row 1 is the second menu item, play all.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(activity.getString(R.string.main_play_all), row.findViewById<TextView>(R.id.bsheet_item_title).text.toString())
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf<Pair<String?, Int>>("custom" to R.id.action_playall), chosen)
        // After a choice the sheet has removed itself.
        assertFalse(sheet.isAdded)
    }
}
