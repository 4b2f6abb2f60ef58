/*
 * Handles a folder row's overflow button. It records the clicked position on the adapter, then
 * hands off to FolderMenuTask on a background thread, which loads the folder's songs and shows the
 * bottom sheet.
 */
package app.ui.album

import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import android.view.View
import app.filebrowser.model.FileItem

class FolderMenuClickListener(val view: View, val state: FolderAdapter.FolderViewHolder, val item: FileItem) : View.OnClickListener {
    override fun onClick(v: View?) {
        state.apply {
            // Stored before dispatch so later handlers can read it; it may be -1 when the holder
            // is not bound.
            state.adapter.clickedPos = state.adapterPosition
        }
        // The listener passes itself, so the task can reach the view, the holder and the item.
        app.util.Helpers.runInBackground(
                FolderMenuTask(
                        this
                )
        )
    }
}
