package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import app.filebrowser.model.FileItem

class HolderItemLongClickListener(private val holder: FolderAdapter.TrackViewHolder, fileItem: FileItem) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        if (holder.outer.listener != null && holder.adapterPosition != -1) {
            holder.outer.listener!!.onFolderLongClick(holder.adapterPosition)
        }
        // Returns true even when nothing is forwarded, so the long press is always consumed.
        return true
    }
}
