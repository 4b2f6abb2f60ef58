/*
 * Builds the create-video-playlist dialog. OK writes the new playlist and its entries, Cancel
 * closes it, and RenameTextWatcher guards the name.
 */
package app.media.video.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.EditText
import app.db.table.TablePlaylist
import app.db.table.TablePlaylistDetails
import app.media.player.video.playlist.RenameCancelListener
import app.media.player.video.playlist.RenameTextWatcher
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

object PlaylistDialogs {

    /**
     * Asks for a name and creates a video playlist holding paths (none when null), after the
     * existing ones; OK stays off until the name is new.
     */
    @JvmStatic
    fun showNewPlaylistDialog(context: Context, paths: ArrayList<String>?) {
        val view = LayoutInflater.from(context).inflate(R.layout.lay_edittext, null)
        val editText = view.findViewById<EditText>(R.id.playlist_name)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.create_playlist)
            .setView(view)
            .setPositiveButton(R.string.create) { _, _ ->
                val dao = AppDatabase.getInstance(context).playlistDao()
                // The new playlist sorts last: with sort orders 0 and 3 it gets 4, and with no
                // playlists -1 + 1 gives 0.
                val order = (dao.getAllPlaylists().maxOfOrNull { it.sortOrder } ?: -1) + 1
                val id = dao.insertPlaylist(TablePlaylist(editText.text.toString().trim(), order))
                // The id returned by the insert ties each entry to the new playlist, and entries
                // are numbered 0, 1, 2 in the order of paths.
                paths?.let { dao.insertDetails(it.mapIndexed { i, path -> TablePlaylistDetails(id, path, i) }) }
                EventBus.getDefault().post("vidplayslschnged")
            }
            .setNegativeButton(android.R.string.cancel, RenameCancelListener)
            .create()
        dialog.show()
        // getButton returns the button only once the dialog is shown, so OK is disabled after
        // show; the box starts empty, which the watcher would also reject.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        editText.addTextChangedListener(RenameTextWatcher(dialog, context))
    }
}
