/*
 * An invocable callback that passes the owner adapter's context, the clicked menu item's id and
 * the songs to SongActions.performAction, which applies the action.
 */
package app.playlist.details

import app.filebrowser.SongActions
import app.filebrowser.model.Song

// Applies the chosen menu action to the given songs
class YearSongsAction(
    val owner: ActionItemClick,
    val items: ArrayList<Song>
) : () -> Unit {
    override fun invoke() {
        // The menu item id selects the action.
        SongActions.performAction(owner.adapter.context, owner.item.itemId, items)
    }
}
