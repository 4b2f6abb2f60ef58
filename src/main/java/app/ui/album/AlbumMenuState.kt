package app.ui.album

import app.filebrowser.SongActions

class AlbumMenuState(val listener: SongSearchClickListener) : () -> Unit {
    override fun invoke() {
        // Loads the songs under this item's single folder path.
        val songs = SongActions.getSongsInFolders(listener.view.context,
                arrayOf(listener.item.path))
        // False when excludedFolders is null or no entry matches this item's path; passed on as
        // replace.
        val exc = listener.state.adapter.excludedFolders?.any {
            i0.a.a.a.v0.m.o1.c.F(it?.folderPath, listener.item.path, false, 2)
        } ?: false
        n0.g.a.a.a.M2(
            SongSearchAction(
                this,
                songs,
                exc
            )
        )
    }
}
