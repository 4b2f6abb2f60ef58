/*
 * Fetches the artist's songs by id with request type 100 on a background thread. Then, on the main
 * thread, it calls makePopup on the stored view's context with those songs.
 */
package app.ui.album

import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.Artist
import app.util.runInBackground as doAsync
import app.util.runOnMainThread as uiThread

/**
 * Loads the artist's songs off the main thread and shows the popup anchored at the constructor's
 * view, not the view passed to onClick.
 */
internal class ArtistPopupClickListener(
    private val view: View,
    private val item: Artist,
    private val holder: MediaListAdapter.ArtistHolder,
    private val extra: Any?
) : View.OnClickListener {

    /**
     * The onClick parameter shadows the property, so this.view is written wherever the
     * constructor's view is meant.
     */
    override fun onClick(view: View?) {
        doAsync {
            val args = arrayOf(item.id.toString())
            val songs = SongActions.getSongsByCategory(this.view.context, args, 100)
            uiThread {
                this.view.context.makePopup(songs, this.view)
            }
        }
    }
}
