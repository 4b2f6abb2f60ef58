/*
 * Handles a tap on a song row's menu. It records the row position as clickedPos, loads the song
 * for the file's path in the background, then shows the adapter's bottom sheet on the main thread.
 */
package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.FileItem

class SongMenuClickListener(private val itemView: View, private val holder: FolderAdapter.TrackViewHolder, private val fileItem: FileItem) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.outer.clickedPos = holder.adapterPosition
        app.util.Helpers.runInBackground {
            val songs = SongActions.getSongsByPaths(itemView.context, arrayOf(fileItem.path))
            app.util.Helpers.runOnMainThread {
                holder.outer.showBottomSheet(fileItem, songs, false, false)
            }
        }
    }

}
