/*
 * Main-thread callback that ComposerAdapter posts once the selected composers' songs are loaded.
 * It holds the menu state and songs until it is invoked.
 */
package app.ui.album

import app.filebrowser.SongActions
import app.playlist.details.ActionItemClick
import app.filebrowser.model.Song

/**
 * Runs the picked menu action on the given songs.
 */
class ComposerSongsAction : () -> Unit {
    constructor(
        menuState: ActionItemClick,
        songs: ArrayList<Song>,
    ) {
        this.menuState = menuState
        // The context comes from the adapter, and the clicked menu item's id selects
        // which action runs on the songs.
        this.songs = songs
    }

    /**
     * Both fields are assigned only in the constructor and read only by invoke.
     */
    private val menuState: ActionItemClick
    private val songs: ArrayList<Song>

    override operator fun invoke() {
        SongActions.performAction(menuState.adapter.context, menuState.item.itemId, songs)
    }
}
