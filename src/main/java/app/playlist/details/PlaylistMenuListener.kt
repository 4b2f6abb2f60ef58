/*
 * Handles an option picked from the options bottom sheet for a single playlist. Delete and rename
 * open dialogs on the activity's fragment manager under the tags DELETE_PLAYLIST and
 * RENAME_PLAYLIST. Any other option id goes to SongActions together with the playlist's songs. In
 * the dialog branches the context must be an AppCompatActivity and the playlist non-null, or the
 * cast or the !! throws.
 */
package app.playlist.details

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.PlaylistDeleteDialog
import app.dialog.RenamePlaylistDialog
import app.filebrowser.SongActions
import app.filebrowser.model.Playlist
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet
import app.util.PlayerHelpers
import java.util.ArrayList
import vqp.cod.live.R

class PlaylistMenuListener(
    val host: PlaylistsAdapter,
    val playlist: Playlist?,
    val context: Context?
) : OptionsBottomSheet.OptionListener {
    override fun onOptionSelected(name: String?, option: MenuOption) {
        when (option.id) {
            R.id.action_delete_playlist -> {
                // The delete dialog takes a list, so the one playlist is wrapped in a list of one
                // item.
                val playlists = ArrayList<Playlist>()
                playlists.add(this.playlist!!)
                PlaylistDeleteDialog.newInstance(playlists).show(
                    (context as AppCompatActivity).supportFragmentManager,
                    "DELETE_PLAYLIST"
                )
            }
            R.id.action_rename -> {
                val playlistId = playlist!!.id
                val dialog = RenamePlaylistDialog()
                val bundle = Bundle()
                // The id is widened to Long and passed as the dialog argument under the key
                // playlist_id.
                bundle.putLong("playlist_id", playlistId.toLong())
                dialog.arguments = bundle
                dialog.show((context as AppCompatActivity).supportFragmentManager, "RENAME_PLAYLIST")
            }
            else -> {
                // Songs are gathered from a one-item list holding this playlist.
                SongActions.performAction(
                    host.activity,
                    option.id,
                    PlayerHelpers.songsOfPlaylists(context, arrayListOf(playlist))
                )
            }
        }
    }

}
