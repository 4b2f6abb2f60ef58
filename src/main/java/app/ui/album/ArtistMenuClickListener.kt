/*
 * Opens the album options sheet for the artist whose menu button was tapped. It reads that
 * artist's name and id from the adapter at the holder's current position. It then loads the
 * artist's songs on a background thread and shows the options on the main thread.
 */
package app.ui.album

import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.Artist
import vqp.cod.live.R

class ArtistMenuClickListener(private val itemView: View, private val holder: ArtistAdapter.ArtistViewHolder, artist: Artist) : View.OnClickListener {

    override fun onClick(v: View?) {

        // Subtracting headerCount turns the holder position into an artists index, because the
        // adapter's first row is a header.
        val tempTitle = holder.outer.artists[holder.adapterPosition - holder.outer.headerCount].name
        val tempId = holder.outer.artists[holder.adapterPosition - holder.outer.headerCount].id.toString()

        app.util.Helpers.runInBackground {
            val songs = SongActions.getSongsByCategory(itemView.context, arrayOf(tempId), holder.outer.requestType)
            app.util.Helpers.runOnMainThread {
                holder.outer.showSongOptions(R.menu.menu_bottomsheet_album, tempTitle, songs)
            }
        }
    }
}
