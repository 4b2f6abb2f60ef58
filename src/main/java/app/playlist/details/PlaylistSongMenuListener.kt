/*
 * Handles an option picked for one song row of a playlist. Remove asks PlayerHelpers to take the
 * songs out of the adapter's playlist, then drops the row at position. Every other option goes to
 * SongActions with the same songs.
 */
package app.playlist.details

import app.filebrowser.SongActions
import app.filebrowser.model.Song as Track
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet
import app.util.PlayerHelpers
import java.util.ArrayList
import vqp.cod.live.R

class PlaylistSongMenuListener(
    val adapter: PlaylistSongsAdapter,
    val songs: ArrayList<Track>?,
    val position: Int
) : OptionsBottomSheet.OptionListener {
    override fun onOptionSelected(name: String?, option: MenuOption) {
        when (option.id) {
            R.id.action_remove_from_playlist -> {
                PlayerHelpers.removeFromPlaylist(
                    adapter.activity,
                    songs, adapter.playlist!!.id
                )
                // The adapter list shrinks before notifyItemRemoved, so the item count already
                // matches when the RecyclerView queries it again, and only that row animates out.
                adapter.songs.removeAt(position)
                adapter.notifyItemRemoved(position)

            }
            else -> {
                SongActions.performAction(
                    adapter.activity,
                    option.id,
                    songs as ArrayList<Track>
                )
            }
        }
    }

}
