/*
 * Opens the options bottom sheet for a genre row when its menu view is clicked. onClick wraps the
 * album bottom-sheet menu as the only option group and uses the genre's name as the header. It
 * attaches a GenreOptionListener built from the holder's adapter, the clicked view's context and
 * the genre, and that listener later runs the chosen action. The sheet is shown through the
 * adapter's activity.
 */
package app.ui.album

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.filebrowser.model.NamedItem
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

/**
 * Shows the album options bottom sheet for an item.
 */
class GenreMenuClickListener : View.OnClickListener {
    private val view: View
    private val genre: NamedItem?
    private val host: GenreAdapter.ViewHolder

    constructor(view: View, host: GenreAdapter.ViewHolder, genre: NamedItem?) {
        this.view = view
        this.host = host
        this.genre = genre
    }

    override fun onClick(v: View) {
        // The host holder's adapter supplies the activity whose fragment manager shows the sheet.
        val adapter: GenreAdapter = host.adapter
        val context: Context = view.context
        val item = genre
        val list: ArrayList<OptionItem> = ArrayList()
        // One OptionItem carries the whole menu resource, and the sheet lists that menu's entries.
        list.add(OptionItem(R.menu.menu_bottomsheet_album, null))
        // A null genre gives a null header and is still passed on to the callback.
        val header = item?.name
        val activity = adapter.activity
        // The listener gets the clicked view's context for the song lookup, while the chosen
        // action itself later runs on adapter.activity.
        val listener: OptionsBottomSheet.OptionListener = GenreOptionListener(adapter, context, item)
        val sheet = OptionsBottomSheet()
        // The options, item layout, single column and header all travel as Bundle arguments set
        // before show(). The listener is set as a field instead.
        val bundle: Bundle = bundleOf("options" to list, "layout" to R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle
        sheet.listener = listener
        // Shown under the tag "custom", as the other option sheets are.
        sheet.show(activity.getSupportFragmentManager(), "custom")
    }
}
