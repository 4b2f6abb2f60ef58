package app.playlist.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.db.table.TablePlaylistDetails
import app.util.MediaUtils

class ItemClickListener(
    private val view: View,
    private var holder: PlaylistDetailsAdapter.VideoHolder,
    item: TablePlaylistDetails,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // NO_POSITION means the row is being removed or is unbound, so the tap is ignored.
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return

        // --- CASE 1: ACTION MODE ACTIVE (Toggle Selection) ---
        if (holder.adapter.actionMode != null) {
            val isSelected = holder.adapter.toggleSelection(holder.adapterPosition)
            if (!isSelected) {
                // If we just DESELECTED an item, ensure "Select All" is turned off
                if (holder.adapter.allSelected) {
                    holder.adapter.allSelected = false
                    // Invalidating re-runs onPrepareActionMode so the select-all box unchecks.
                    holder.adapter.actionMode?.invalidate()
                }
            }
        } else {
            val paths = ArrayList<String>()
            for (entry in holder.adapter.playlist) {
                paths.add(entry.videoPath)
            }
            // Plays the whole playlist starting at the tapped video; the index excludes the header
            // row.
            MediaUtils.instance.playVideos(
                view.context,
                paths,
                holder.adapterPosition - holder.adapter.rowAdjustment,
                true,
            )
        }
    }
}
