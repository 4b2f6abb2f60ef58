/*
 * The card relays its long press to the row and returns the row's result. The row starts the
 * adapter's shared actionCallback, stores the returned mode on the adapter and selects its own
 * position. A row that is being removed (NO_POSITION) starts nothing. The row always returns true,
 * which consumes the press, so no click follows it.
 */
package app.video.folders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import vqp.cod.live.video.model.Folder
import vqp.cod.live.video.model.Foldertype

/**
 * Mode 0 (the card) forwards the long press to the row. Mode 1 (the row) opens the action mode
 * with this folder selected; while the mode is open a long press changes nothing.
 */
class FolderItemLongClickListener(
    private val mode: Int,
    private val itemView: View,
    private val folder: Folder,
    private val holder: VideoFolderAdapter.FolderViewHolder,
    private val type: Foldertype
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        if (mode == 0) return itemView.performLongClick()
        val position = holder.adapterPosition
        val adapter = holder.adapter
        if (position != RecyclerView.NO_POSITION && adapter.actionMode == null) {
            adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionCallback)
            adapter.toggleSelection(position)
        }
        return true
    }
}
