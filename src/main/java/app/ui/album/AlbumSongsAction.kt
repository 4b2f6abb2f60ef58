/*
 * Main-thread step that follows AlbumSongsLoad. It reads the adapter and menu item from that
 * loader and runs the chosen action on the songs it resolved.
 */
package app.ui.album

import app.filebrowser.SongActions
import app.filebrowser.model.Song

class AlbumSongsAction(val outer: AlbumSongsLoad, val list: ArrayList<Song>) : () -> Unit {
    override fun invoke() {
        outer.apply {
            // Applies the clicked menu item's action to the resolved songs.
            SongActions.performAction(adapter.context, menuItem.itemId, list)
        }
    }
}
