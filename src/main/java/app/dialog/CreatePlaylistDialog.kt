/*
 * Prompts for a playlist name and, on the positive button, creates that playlist and adds any
 * songs passed in the "songs" argument. Before creating, it queries the MediaStore playlists table
 * for a row with the same name, and a match only shows a warning toast. After
 * PlaylistLoader.createPlaylist returns the new id, the songs go through
 * PlaylistLoader.addToPlaylist, the same call AddToPlaylistDialog uses for existing playlists.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.InputType
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import app.filebrowser.PlaylistLoader
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.dmoral.toasty.Toasty
import vqp.cod.live.R

class CreatePlaylistDialog : DialogFragment() {


    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = AppCompatEditText(requireContext(), null)
        editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.create_playlist)
            .setView(editText)
            .setPositiveButton(R.string.create, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                if (activity == null) return@OnClickListener
                // Strip leading and trailing spaces and control characters
                val name: String = editText.getText()!!.toString().trim { it <= ' ' }
                // A blank or whitespace-only name returns without creating anything.
                if (name.isEmpty()) return@OnClickListener
                // The name goes in as a selection argument and must match exactly. The projection
                // is empty because only the row count is used.
                val cursor: Cursor? = requireActivity().contentResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    arrayOf<String>(),
                    "name=?", arrayOf(name),
                    null
                )
                var nameTaken = false
                // A null cursor counts as the name being free, so creation goes ahead.
                if (cursor != null){
                    nameTaken = cursor.count != 0
                    cursor.close()
                }
                if (nameTaken) {
                    Toasty.warning(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.already_avail),
                        Toast.LENGTH_SHORT, true
                    ).show()
                }
                else run{
                    val playlistId: Int = PlaylistLoader.createPlaylist(requireActivity(), name)
                    // Checked again after createPlaylist, because requireActivity below throws
                    // once the fragment has no activity.
                    if(activity == null) return@OnClickListener
                    val songs = requireArguments().getParcelableArrayList<Parcelable>("songs")
                    // With no songs the playlist is still created, but left empty.
                    if(songs == null || songs.isEmpty()) return@OnClickListener
                    PlaylistLoader.addToPlaylist(requireActivity(), songs, playlistId, true)
                }
            })
            .setNegativeButton(android.R.string.cancel, CreatePlaylistDialog.CancelClickListener)
        return builder.create();
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
