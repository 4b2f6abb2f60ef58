/*
 * The long-press counterpart of FolderRowClickListener. It records the position and opens the
 * empty bottom sheet for an excluded folder. For any other folder it reports onFolderLongClick to
 * the adapter's listener.
 */
package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.FileItem

class FolderRowLongClickListener(val owner: FolderAdapter.FolderViewHolder, val album: FileItem) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        owner.apply {
            // Set before any check, so clickedPos can be -1 when the holder is not bound.
            adapter.clickedPos = adapterPosition
        }
        // False when excludedFolders is null or no entry matches the album path.
        val e = owner.adapter.excludedFolders?.any { it?.folderPath == album.path } ?: false
        if (e) {
            // An excluded folder gets the bottom sheet with an empty song list and the exclusion
            // flag set.
            owner.adapter.showBottomSheet(album, ArrayList(), true, e)
        } else {
            val listener = owner.adapter.listener
            if (listener != null && owner.adapterPosition != RecyclerView.NO_POSITION) {
                listener.onFolderLongClick(owner.adapterPosition)
            }
        }
        // Always consumed, even when nothing is dispatched because the position is NO_POSITION.
        return true
    }
}
