/*
 * Confirms and deletes one or more MediaStore playlists passed under "playlists", which
 * newInstance packs into the arguments. The message names the playlist when there is one and gives
 * the count otherwise. On confirm it builds one IN selection over every playlist id and deletes
 * all matching rows from the external playlists table in a single call. It then posts "plylstcgd"
 * on the default EventBus. Any exception is printed and swallowed, and in that case no event is
 * posted.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.DialogFragment
import app.filebrowser.model.Playlist
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R

class PlaylistDeleteDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The argument must be present and hold at least one playlist, because the single-playlist
        // branch reads index 0.
        val playlists = args.getParcelableArrayList<Playlist>("playlists")!!

        val message: String
        if (playlists.size > 1) {
            message = resources.getString(R.string.delete_playlist_num, playlists.size)
        } else {
            val playlist = playlists[0]
            message = resources.getString(R.string.delete_playlist_name, playlist.name)
        }

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.delete_playlist)
            .setMessage(message)
            .setPositiveButton(R.string.delete, { _, _ ->
                val context = requireContext()
                // Selection of the form "_id IN (id1,id2,...)"
                val selection = StringBuilder("_id IN (")
                // A comma goes after every id but the last; for example, ids 4, 9 and 12 give "_id
                // IN (4,9,12)".
                for (i in playlists.indices) {
                    selection.append(playlists[i].id)
                    if (i < playlists.size - 1) {
                        selection.append(",")
                    }
                }
                selection.append(")")
                try {
                    // All listed playlists go in one delete call; the returned row count is not
                    // used.
                    context.contentResolver
                        .delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, selection.toString(), null)
                    EventBus.getDefault().post("plylstcgd")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
            .setNegativeButton(android.R.string.cancel, NoOpClickListener)
            .create()
    }

    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
        }
    }

    companion object {
        /**
         * Copies the list into an ArrayList because putParcelableArrayList takes that type.
         */
        fun newInstance(list: List<Playlist?>): PlaylistDeleteDialog {
            val dialog = PlaylistDeleteDialog()
            val args = Bundle()
            args.putParcelableArrayList("playlists", ArrayList(list))
            dialog.arguments = args
            return dialog
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
