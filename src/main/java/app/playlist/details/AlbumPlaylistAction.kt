package app.playlist.details

import app.filebrowser.SongActions
import app.filebrowser.model.Song

// Applies the chosen menu action to the given songs
class AlbumPlaylistAction(
    val owner: AlbumRowHolder,
    val items: ArrayList<Song>
) : () -> Unit {
    override fun invoke() {
        // Throws if either parent or menuItem is null; the menu item id selects the action.
        SongActions.performAction(owner.parent!!.parent!!.context, owner.menuItem!!.itemId, items)
    }
}
