/*
 * Handles a tap on a folder row. An excluded folder opens the bottom sheet with no songs and the
 * exclusion flag set. Any other folder is reported to the adapter's listener by adapter position.
 */
package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.FileItem

class FolderRowClickListener(val owner: FolderAdapter.FolderViewHolder, val album: FileItem)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.apply {
            // Recorded before the exclusion check, so it is set even when the bottom sheet opens
            // instead.
            adapter.clickedPos = adapterPosition
        }
        // Matching compares each entry's folderPath with the item's path for equality, so only
        // that same folder counts.
        val e = owner.adapter.excludedFolders?.any { entry ->
            entry?.folderPath == album.path
        } ?: false
        // An excluded folder opens the bottom sheet with an empty song list instead of opening the
        // folder.
        if (e) {
            // The list is empty because songs are never loaded on this path.
            owner.adapter.showBottomSheet(album, ArrayList(), true, e)
        } else {
            // With a null listener the tap is recorded in clickedPos but reported to nobody.
            val listener = owner.adapter.listener
            // NO_POSITION means the holder has no adapter position, for example after removal, so nothing
            // is dispatched.
            if (listener != null && owner.adapterPosition != RecyclerView.NO_POSITION) {
                listener.onFolderClick(owner.adapterPosition)
            }
        }
    }
}
