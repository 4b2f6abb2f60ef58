/*
 * Runs the option picked in an options bottom sheet on the given songs, passing the adapter's
 * context and the option id to SongActions.performAction.
 */
package app.ui.album

import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet
import app.filebrowser.SongActions
import app.filebrowser.model.Song

class QueueOptionListener (private val adapter: PlayingQueueAdapter, val songs: ArrayList<Song>
                           ): OptionsBottomSheet.OptionListener {
    override fun onOptionSelected(key: String?, option: MenuOption) {
        SongActions.performAction(adapter.context, option.id, songs)
    }
}
