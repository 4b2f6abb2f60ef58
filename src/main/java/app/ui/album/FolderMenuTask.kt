/*
 * Background half of the folder menu. It loads the songs under the item's path, checks whether
 * that path is among the adapter's excluded folders, and posts FolderSheetAction with both results
 * to the main thread.
 */
package app.ui.album

import app.filebrowser.SongActions

class FolderMenuTask(val listener: FolderMenuClickListener) : () -> Unit {
    override fun invoke() {
        // Loads the songs under this item's single folder path.
        val songs = SongActions.getSongsInFolders(listener.view.context,
                arrayOf(listener.item.path))
        // False when excludedFolders is null or no entry matches this item's path; passed on as
        // replace.
        val exc = listener.state.adapter.excludedFolders?.any {
            // Exact equality, so a subfolder of an excluded folder does not match.
            it?.folderPath == listener.item.path
        } ?: false
        app.util.Helpers.runOnMainThread(
            FolderSheetAction(
                this,
                songs,
                exc
            )
        )
    }
}
