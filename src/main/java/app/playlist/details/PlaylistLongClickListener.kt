/*
 * Handles long presses on a playlist row and its card, entering multi-select through the list
 * adapter held as owner.
 */
package app.playlist.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.Playlist

/**
 * A playlist row's long press. Mode 0 starts action mode and selects the row (a later long press
 * only is consumed); mode 1 forwards the card's long press to the row.
 */
class PlaylistLongClickListener(val mode: Int, val holder: PlaylistsAdapter.PlaylistViewHolder, val item: Playlist?) :
    View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        if (mode == 1) return holder.itemView.performLongClick()
        val adapter = holder.owner
        // Starting is skipped while actionMode is set, so a press never opens a second mode.
        if (holder.adapterPosition != RecyclerView.NO_POSITION && adapter.actionMode == null) {
            adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionCallback)
            adapter.toggleSelection(holder.adapterPosition)
        }
        return true
    }
}
