/*
 * Background step of an album action: turns the selected album ids into songs, then posts an
 * AlbumSongsAction to the main thread. That action carries this loader and the songs, and performs
 * the clicked menu item's action.
 */
package app.ui.album

import android.view.MenuItem
import app.filebrowser.SongActions
import app.filebrowser.model.Song

class AlbumSongsLoad(val adapter: AlbumAdapter, val menuItem: MenuItem, val ids: Array<String>) : () -> Unit {
    override fun invoke() {
        // Resolves the selected ids to songs using the adapter's requestType, which is 101 for
        // AlbumAdapter.
        val list: ArrayList<Song> = SongActions.getSongsByCategory(adapter.context, ids, adapter.requestType)
        // Posted rather than called directly, because invoke runs on a worker thread.
        app.util.Helpers.runOnMainThread(
            AlbumSongsAction(
                this,
                list
            )
        )
    }
}
