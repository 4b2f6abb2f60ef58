package app.video.folders

import android.view.View
import app.filebrowser.model.FileItem

class FolderClickListener(val owner: FolderBrowserAdapter.VideoViewHolder,val folderItem : FileItem): View.OnClickListener{
    override fun onClick(v: View?) {
        // The adapter is read before owner.adapterPosition. The menu gets the folder's full path as its
        // only item, plus its path.
        val adapter = owner.adapter
        owner.adapterPosition
        app.util.Helpers.runInBackground {
            val items = arrayListOf(folderItem.fullPath())
            app.util.Helpers.runOnMainThread {
                var path = folderItem.path()
               adapter.showOptions(path,items,false)
            }
        }
    }
}
