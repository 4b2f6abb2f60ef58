package app.ui.album

import app.filebrowser.SongActions
import app.filebrowser.model.Song

/**
 * Runs the picked menu action on the given songs.
 */
class AddItemTask : () -> Unit {
    constructor(
        menuState: ArtistMenuState,
        songs: ArrayList<Song>,
    ) {
        this.menuState = menuState
        // The activity comes from the holder's adapter, and the clicked menu item's id selects
        // which action runs on the songs.
        this.songs = songs
    }

    private val menuState: ArtistMenuState
    private val songs: ArrayList<Song>

    override operator fun invoke() {
        SongActions.performAction(menuState.holder.adapter.activity, menuState.menuItem.itemId, songs)
    }
}
