/*
 * Shows a list dialog that adds the songs passed in the "songs" argument to a playlist. Playlists
 * are copied from PlaylistLoader's cursor into playlistsList, and a parallel label array puts a
 * "new" entry in front, so item which maps to playlistsList[which - 1]. The first entry hands the
 * same songs to CreatePlaylistDialog, and any other entry adds them directly; both paths dismiss
 * this dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.DialogFragment
import app.filebrowser.PlaylistLoader
import app.filebrowser.model.Playlist
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import vqp.cod.live.R

class AddToPlaylistDialog : DialogFragment() {

    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val cursor: Cursor? = PlaylistLoader.queryPlaylists(requireActivity(), null, null)

        val playlistsList: ArrayList<Playlist> = ArrayList()
        // Columns are read by position, 0 as the id and 1 as the name. A null or empty cursor
        // leaves the list empty, so only the new-playlist entry is shown.
        if (cursor != null && cursor.moveToFirst())
            do {
                val id: Int = cursor.getInt(0)
                val name: String = cursor.getString(1)
                val playlist = Playlist(id, name)
                playlistsList.add(playlist)
            } while (cursor.moveToNext())
        // Closed once the rows are copied, so the click listener works only from playlistsList.
        cursor?.close()

        // First entry creates a new playlist, the rest are the existing ones
        val playlists = arrayOfNulls<CharSequence>(playlistsList.size + 1)
        playlists[0] = requireActivity().resources.getString(R.string.new_)
        for (i in 1 until playlistsList.size + 1) playlists[i] = playlistsList[i-1].name
        val listener = DialogInterface.OnClickListener { dialog, which ->
            val songs = requireArguments().getParcelableArrayList<Parcelable>("songs")
            if(songs == null) return@OnClickListener
            if (which == 0) {
                val fragment = CreatePlaylistDialog()
                val args = Bundle()
                args.putParcelableArrayList("songs", songs)
                fragment.arguments = args
                fragment.show(requireActivity().supportFragmentManager, "ADD_TO_PLAYLIST")
                dismiss()
            } else {
                // Example: tapping item 2 adds to playlistsList[1], the second existing playlist.
                PlaylistLoader.addToPlaylist(requireActivity(), songs, playlistsList[which - 1].id, true)
                dismiss()
            }
        }
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
            .setItems(playlists, listener)
            .setPositiveButton(android.R.string.ok, DismissClickListener);
         return builder.create();
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
