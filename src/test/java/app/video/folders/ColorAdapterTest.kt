/*
 * Drives ColorAdapter inside a real RecyclerView hosted by a Robolectric activity. After a forced
 * measure and layout, one view is bound for each colour. A click on the third swatch must reach
 * the listener once with that colour and move selectedPosition to its index.
 */
package app.video.folders

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The subtitle colour row: a tapped swatch hands its colour to the listener and is marked. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ColorAdapterTest {

    @Test
    fun tappingASwatchPicksItsColour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Three colours at indexes 0 to 2.
        val colors = intArrayOf(-1, -256, -65536)
        val adapter = ColorAdapter(activity, colors)
        val picked = ArrayList<Int>()
        // Records every colour the adapter reports, so a repeated callback would show up in the
        // list.
        adapter.listener = object : ColorAdapter.Listener {
            override fun onColorSelected(color: Int) { picked.add(color) }
        }
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        // Sets an exact size of 1000 by 100 pixels; without measure and layout the RecyclerView
        // creates no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 100)
        // All three swatches fit the width, so each has its own child view.
        assertEquals(3, list.childCount)
        // Child 2 is the third swatch, whose colour is -65536.
        list.getChildAt(2).performClick()
        assertEquals(listOf(-65536), picked)
        assertEquals(2, adapter.selectedPosition)
    }
}
