/*
 * Bridges the genre options sheet to SongActions. The song lookup by genre id runs on a worker
 * thread through Helpers, and the chosen action is then posted back to the main thread.
 */
package app.ui.album

import android.content.Context
import app.filebrowser.SongActions
import app.filebrowser.model.NamedItem
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet

/**
 * The genre sheet's choice: loads the genre's songs off the main thread, then runs the picked
 * action on them. A null genre does nothing.
 */
class GenreOptionListener(private val adapter: GenreAdapter, private val context: Context, private val genre: NamedItem?) :
    OptionsBottomSheet.OptionListener {

    override fun onOptionSelected(tag: String?, option: MenuOption) {
        val id = genre?.id ?: return
        app.util.Helpers.runInBackground {
            // The genre id is wrapped in a one-element list, so only this genre's songs are
            // loaded.
            val songs = SongActions.getSongsByGenres(context, arrayListOf(id))
            app.util.Helpers.runOnMainThread {
                SongActions.performAction(adapter.activity, option.id, songs)
            }
        }
    }
}
