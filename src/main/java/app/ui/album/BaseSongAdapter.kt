/*
 * Base RecyclerView adapter for song lists that holds view-type numbers, header and selection
 * state, and a helper that opens an options bottom sheet. The helper puts one OptionItem for the
 * menu id, the item and header layouts, a column count and the header text into the sheet's
 * arguments. It then sends the picked option's id with the songs to SongActions.performAction.
 */
package app.ui.album

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import vqp.cod.live.R

abstract class BaseSongAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val VIEW_TYPE_ITEM = 1
    val VIEW_TYPE_HEADER = 2
    val VIEW_TYPE_FOOTER = 3
    val VIEW_TYPE_AD = 109
    /**
     * These hold the same values as the VIEW_TYPE_ constants above, under camel-case names.
     */
    val viewTypeItem = VIEW_TYPE_ITEM
    val viewTypeHeader = VIEW_TYPE_HEADER
    val viewTypeFooter = VIEW_TYPE_FOOTER
    val viewTypeAd = VIEW_TYPE_AD

    var headerCount = 0
    protected var extraCount = 0
    var actionMode: ActionMode? = null
    var allSelected = false
    var requestType = -1

    protected var adLoader: com.google.android.gms.ads.formats.UnifiedNativeAd? = null
    protected var stableIdBase = 1L


    /**
     * Shows a one-column bottom sheet built from the menuId menu. The chosen option is applied
     * to every song in songs.
     */
    fun showSongOptions(menuId: Int, header: String?, songs: ArrayList<Song>) {
        val options = arrayListOf(OptionItem(menuId, null))
        // The listener holds the songs reference, not a copy, so the action runs on whatever that
        // list contains when an option is tapped.
        val listener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(
                key: String?,
                option: MenuOption
            ) {
                SongActions.performAction(context, option.id, songs)
            }
        }

        val sheet = OptionsBottomSheet()
        val bundle = bundleOf(
                "options" to options,
                "layout" to R.layout.bsheet_dialog_fragment_item
        )
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle

        // The listener is set before show, so it is in place once the sheet is on screen.
        sheet.optionListener = listener
        // context must be an AppCompatActivity here, or this cast throws ClassCastException.
        sheet.show((context as AppCompatActivity).supportFragmentManager, "custom")
    }
}
