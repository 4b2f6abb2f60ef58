/*
 * When invoked, builds and shows a one-column bottom sheet of album options, headed by the album
 * name. The selection listener keeps a reference back to this action. Through it the listener
 * reaches the owner's view context and the songs to act on.
 */
package app.playlist.details

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.filebrowser.model.Song
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

// Opens a bottom sheet with the album's options
class AlbumOptionsAction(
    val owner: AlbumLongClickListener,
    val options: ArrayList<Song>
) : () -> Unit {
    override fun invoke() {
        val items = mutableListOf<OptionItem>()
        val menuOptions = OptionItem(R.menu.menu_bottomsheet_album, null)
        items.add(menuOptions)

        val listener = OptionSelectListener(this)

        val sheet = OptionsBottomSheet().apply {
            arguments = bundleOf(
                "options" to items,
                "layout" to R.layout.bsheet_dialog_fragment_item
            ).apply {
                putInt("columns", 1)
                putString("header", owner.item.name)
                putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
            }
            optionListener = listener
        }

        // The owner's view context must be an AppCompatActivity, or this cast throws
        // ClassCastException.
        sheet.show(
            (owner.view.context as AppCompatActivity).supportFragmentManager,
            "custom"
        )
    }
}
