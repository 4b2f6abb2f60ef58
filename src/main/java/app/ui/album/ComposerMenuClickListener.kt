/*
 * Handles a composer row's overflow button. It fetches that composer's songs by name on a worker
 * thread, then shows the album bottom sheet for them on the main thread through the adapter's
 * showSongOptions.
 */
package app.ui.album

import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.NamedCount
import app.filebrowser.model.Song
import vqp.cod.live.R

class ComposerMenuClickListener(private val view: View,
                              private val holder: ComposerAdapter.ComposerViewHolder, private val album: NamedCount?
): View.OnClickListener {
    override fun onClick(v: View?) {
        // album must not be null here, or the !! throws. Request type 96 is the same one
        // ComposerAdapter sets. The sheet is titled with the album name.
        app.util.Helpers.runInBackground {
            // The one-element array limits the lookup to this composer alone.
            val songs : ArrayList<Song> = SongActions.getSongsByYearOrComposer(view.context, arrayOf(album!!.name!!),
                96)
            app.util.Helpers.runOnMainThread {
                // Posted to the main thread because the sheet is shown from there.
                holder.adapter.showSongOptions(R.menu.menu_bottomsheet_album, "${album?.name}", songs)
            }
        }
    }

}
