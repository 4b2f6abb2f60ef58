/*
 * Bottom-sheet listener that passes the chosen option's id and a fixed song list to
 * SongActions.performAction, using the DetailsAdapter's activity; the tag argument is unused.
 */
package app.playlist.details

import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet

class PlaylistOptionListener internal constructor(val adapter: DetailsAdapter, val playlistSongs: java.util.ArrayList<Song>) : OptionsBottomSheet.OptionListener {
    override fun onOptionSelected(tag: String?, option: MenuOption) {

        SongActions.performAction(adapter.activity,option.id, playlistSongs);
    }

}
