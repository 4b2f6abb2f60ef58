/*
 * The listener shares the adapter's selection and action-mode state through the holder. The row
 * path reads adapterPosition at tap time, so a tap on a row being removed is ignored. It then
 * either toggles the selection or replaces fragmentContainer with the folder's details, named by
 * path and name. The card path replays the click on the row, so both parts behave the same way.
 */
package app.video.folders

import android.view.View
import androidx.fragment.app.commit
import androidx.recyclerview.widget.RecyclerView
import app.folderbrowser.VideoDetailsFragment
import vqp.cod.live.R
import vqp.cod.live.video.model.Folder
import vqp.cod.live.video.model.Foldertype

/**
 * Mode 0 (the card) forwards the tap to the row. Mode 1 (the row) toggles the folder's selection
 * while the action mode is open, else opens the folder's videos over the library, with Back
 * returning to it.
 */
class FolderItemClickListener(
    private val mode: Int,
    private val itemView: View,
    private val folder: Folder,
    private val holder: VideoFolderAdapter.FolderViewHolder,
    private val type: Foldertype
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (mode == 0) {
            itemView.performClick()
            return
        }
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val adapter = holder.adapter
        if (adapter.actionMode != null) {
            // Deselecting a row after select-all clears the flag; invalidate redraws the checkbox.
            if (!adapter.toggleSelection(position) && adapter.allSelected) {
                adapter.allSelected = false
                adapter.actionMode?.invalidate()
            }
            return
        }
        adapter.activity.supportFragmentManager.commit {
            replace(R.id.fragmentContainer, VideoDetailsFragment.newInstance(folder.path, folder.getName()), "frSub")
            addToBackStack("detail_frag")
        }
    }
}
