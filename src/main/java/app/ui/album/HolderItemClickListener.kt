package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.FileItem

class HolderItemClickListener(private val holder: FolderAdapter.TrackViewHolder, fileItem: FileItem) : View.OnClickListener {
    override fun onClick(v: View?) {
        // clickedPos is updated even when no listener is set or the position is NO_POSITION.
        holder.outer.clickedPos = holder.adapterPosition
        if (holder.outer.listener != null && holder.adapterPosition != RecyclerView.NO_POSITION) {
            holder.outer.listener!!.onFolderClick(holder.adapterPosition)
        }
    }
}
