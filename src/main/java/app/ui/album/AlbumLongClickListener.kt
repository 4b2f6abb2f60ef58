/*
 * Starts multi-select on a long press of an album row. It opens action mode with the adapter's
 * callback, stores the mode on the adapter so the other row listeners see it is active, then
 * selects the pressed row.
 */
package app.ui.album

import android.view.View
import app.filebrowser.model.Album

internal class AlbumLongClickListener(holder: AlbumAdapter.AlbumViewHolder, album: Album) :
    View.OnLongClickListener {
    private val holder: AlbumAdapter.AlbumViewHolder

    init {
        this.holder = holder
    }

    override fun onLongClick(item: View): Boolean {
        val adapter: AlbumAdapter = holder.adapter
        // When action mode is already active, the long click is consumed without changing the
        // selection.
        if (adapter.actionMode != null) {
            return true
        }
        // Action mode is started first, then this row is selected.
        adapter.actionMode = adapter.activity.startSupportActionMode(adapter.callback)
        // adapterPosition is the holder's current position, the key toggleSelection stores.
        holder.adapter.toggleSelection(holder.adapterPosition)
        return true
    }
}
