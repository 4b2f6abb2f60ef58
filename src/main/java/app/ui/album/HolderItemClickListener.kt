package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import app.filebrowser.model.FileItem

class HolderItemClickListener(private val holder: FolderAdapter.TrackViewHolder, fileItem: FileItem) : View.OnClickListener {
    override fun onClick(v: View?) {
        // clickedPos is updated even when no listener is set or the position is -1.
        holder.outer.clickedPos = holder.adapterPosition
        if (holder.outer.listener != null && holder.adapterPosition != -1) {
            holder.outer.listener!!.onFolderClick(holder.adapterPosition)
        }
    }
}
