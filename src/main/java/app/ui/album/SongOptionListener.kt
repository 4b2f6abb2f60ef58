/*
 * Option listener for song sheets. Whatever option is chosen, its id and the fixed song list go
 * straight to SongActions.performAction with the context captured at construction, on the thread
 * that calls onOptionSelected.
 */
package app.ui.album

import android.content.Context
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet

/**
 * Sends every selected option to SongActions with the songs given at construction.
 */
class SongOptionListener(
    private val context: Context,
    songs: ArrayList<Song>
) : OptionsBottomSheet.OptionListener {

    /**
     * Holds a reference to the caller's list, not a copy.
     */
    private val convertedSongs = songs

    override fun onOptionSelected(header: String?, option: MenuOption) {

        SongActions.performAction(context, option.id, convertedSongs)
    }
}
