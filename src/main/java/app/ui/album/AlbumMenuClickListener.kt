package app.ui.album

import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.Artist
import vqp.cod.live.R

class AlbumMenuClickListener(private val itemView: View, private val holder: AlbumListAdapter.AlbumViewHolder, artist: Artist) : View.OnClickListener {

    override fun onClick(v: View?) {

        // Subtracting headerCount turns the holder position into an albums index, because the
        // adapter's first row is a header.
        val tempTitle = holder.outer.albums[holder.adapterPosition - holder.outer.headerCount].name
        val tempId = holder.outer.albums[holder.adapterPosition - holder.outer.headerCount].id.toString()

        app.util.Helpers.runInBackground {
            // The single album id is passed as a one-element array.
            val songs = SongActions.getSongsByCategory(itemView.context, arrayOf(tempId), holder.outer.requestType)
            app.util.Helpers.runOnMainThread {
                holder.outer.showSongOptions(R.menu.menu_bottomsheet_album, tempTitle, songs)
            }
        }
    }
}
