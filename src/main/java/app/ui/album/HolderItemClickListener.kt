package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import app.filebrowser.model.FileItem

class HolderItemClickListener(private val holder: FolderAdapter.TrackViewHolder, fileItem: FileItem) : View.OnClickListener {
    override fun onClick(v: View?) {
        // clickedPos is updated even when no listener is set or g() returns -1.
        holder.outer.clickedPos = holder.g()
        if (holder.outer.listener != null && holder.g() != -1) {
            holder.outer.listener!!.onFolderClick(holder.g())
        }
    }
}
