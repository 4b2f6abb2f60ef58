package app.playlist.details

import app.filebrowser.SongActions
import app.filebrowser.model.Song

// Applies the chosen menu action to the given songs
class AlbumPlaylistAction(
    val owner: AlbumRowHolder,
    val items: ArrayList<Song>
) : () -> Unit {
    override fun invoke() {
        // The menu item id selects the action.
        SongActions.performAction(owner.adapter.context, owner.item.itemId, items)
    }
}
