/*
 * Main-thread step that opens the adapter's bottom sheet for the folder item. It passes the songs
 * FolderMenuTask loaded and that task's exclusion result as replace.
 */
package app.ui.album

import app.filebrowser.model.Song

/**
 * Runs with the songs and exclusion flag captured by FolderMenuTask; the third argument is always
 * true.
 */
class FolderSheetAction(val outer: FolderMenuTask, val songs: ArrayList<Song>, val replace: Boolean) : () -> Unit {
    override fun invoke() {
        outer.listener.apply {
            state.adapter.showBottomSheet(item, songs, true, replace)
        }
    }
}
