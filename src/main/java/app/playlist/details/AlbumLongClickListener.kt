/*
 * A long press on an album row loads its songs off the main thread, then opens the album options
 * on it.
 */
package app.playlist.details

import android.view.View
import app.filebrowser.model.Album
import app.filebrowser.SongActions

class AlbumLongClickListener(
    val view: View,
    private var holder: AlbumAdapter.AlbumViewHolder,
    val item: Album,
) :
    View.OnLongClickListener {
    /**
     * Returns true so the press is consumed and releasing the finger does not also fire a click.
     */
    override fun onLongClick(v: View?): Boolean {
        holder.adapter.currentList[holder.adapterPosition]
        // The song lookup runs in the background, and the AlbumOptionsAction built from its result
        // is then posted to the main thread.
        app.util.Helpers.runInBackground {
            app.util.Helpers.runOnMainThread(
                AlbumOptionsAction(
                    this,
                    SongActions.getSongsByCategory(view.context, arrayOf<String>(item.id.toString()), 101),
                ),
            )
        }
        return true
    }
}
