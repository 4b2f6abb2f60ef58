package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.FileItem

class SongMenuClickListener(private val itemView: View, private val holder: FolderAdapter.TrackViewHolder, private val fileItem: FileItem) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The row position is recorded before the song lookup starts, whether or not any songs
        // come back.
        holder.outer.clickedPos = holder.adapterPosition
        n0.g.a.a.a.J2 {
            val songs = SongActions.getSongsByPaths(itemView.context, arrayOf(fileItem.path))
            n0.g.a.a.a.M2 {
                holder.outer.showBottomSheet(fileItem, songs, false, false)
            }
        }
    }

}
