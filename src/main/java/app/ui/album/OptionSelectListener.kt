/*
 * Passes a bottom-sheet menu choice to SongActions.performAction, with the chosen option's id and
 * the songs given at construction, and ignores the sheet id.
 */
package app.ui.album

import android.content.Context
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet

class OptionSelectListener : OptionsBottomSheet.OptionListener {

    private val context: Context
    private val items: ArrayList<Song>

    constructor(context: Context, items: ArrayList<Song>) {
        this.context = context
        this.items = items
    }

    override fun onOptionSelected(sheetId: String?, item: MenuOption) {
        SongActions.performAction(context, item.id, items)
    }
}
