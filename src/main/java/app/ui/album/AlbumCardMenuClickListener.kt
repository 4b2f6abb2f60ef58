/*
 * Fetches the album's songs on a background thread and then opens the album bottom sheet from the
 * main thread. The lookup uses the album id as a one-element string array and the adapter's
 * current requestType.
 */
package app.ui.album

import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.Album
import vqp.cod.live.R

/**
 * The album grid's overflow button: loads the album's songs off the main thread, then offers the
 * album sheet for them, titled with the album name (as ArtistMenuClickListener does for artists).
 */
class AlbumCardMenuClickListener(private val itemView: View, private val holder: AlbumAdapter.AlbumViewHolder, private val album: Album) : View.OnClickListener {

    override fun onClick(v: View?) {
        app.util.Helpers.runInBackground {
            // requestType is read from the adapter at click time, so the listener follows whatever
            // value that adapter holds.
            val songs = SongActions.getSongsByCategory(itemView.context, arrayOf(album.id.toString()), holder.adapter.requestType)
            app.util.Helpers.runOnMainThread {
                holder.adapter.showSongOptions(R.menu.menu_bottomsheet_album, album.name, songs)
            }
        }
    }
}
