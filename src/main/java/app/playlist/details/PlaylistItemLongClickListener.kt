/*
 * Handles long presses on a playlist song row and its card, entering multi-select.
 */
package app.playlist.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.Song

/**
 * A song row's long press in an audio playlist. Mode 0 starts action mode and selects the row (a
 * later long press only is consumed); mode 1 forwards the card's long press to the row.
 */
class PlaylistItemLongClickListener(val mode: Int, val holder: PlaylistSongsAdapter.PlaylistViewHolder, val song: Song) :
    View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        // The card hands the press to the row, so both share one code path, and the row's result
        // is returned.
        if (mode == 1) return holder.itemView.performLongClick()
        val adapter = holder.adapter
        // With a mode already open, only true is returned, and taps then do the toggling.
        if (holder.adapterPosition != RecyclerView.NO_POSITION && adapter.actionMode == null) {
            adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionModeCallback)
            adapter.toggleSelection(holder.adapterPosition)
        }
        return true
    }
}
