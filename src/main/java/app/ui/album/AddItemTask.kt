package app.ui.album

import app.filebrowser.SongActions
import app.playlist.details.AlbumRowHolder
import app.filebrowser.model.Song

/**
 * Runs the picked menu action on the given songs.
 */
class AddItemTask : () -> Unit {
    constructor(
        menuState: AlbumRowHolder,
        songs: ArrayList<Song>,
    ) {
        this.menuState = menuState
        // The context comes from the adapter, and the clicked menu item's id selects
        // which action runs on the songs.
        this.songs = songs
    }

    private val menuState: AlbumRowHolder
    private val songs: ArrayList<Song>

    override operator fun invoke() {
        SongActions.performAction(menuState.adapter.context, menuState.item.itemId, songs)
    }
}
