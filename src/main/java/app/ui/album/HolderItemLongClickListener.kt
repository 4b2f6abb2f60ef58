/*
 * Passes a long press on a folder row to the adapter's listener with the row position, unless no
 * listener is set or the row is unbound. It always consumes the event.
 */
package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.FileItem

class HolderItemLongClickListener(private val holder: FolderAdapter.TrackViewHolder, fileItem: FileItem) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        if (holder.outer.listener != null && holder.adapterPosition != RecyclerView.NO_POSITION) {
            holder.outer.listener!!.onFolderLongClick(holder.adapterPosition)
        }
        return true
    }
}
