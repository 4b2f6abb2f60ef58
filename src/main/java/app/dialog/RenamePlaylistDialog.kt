/*
 * Lets the user rename a MediaStore playlist chosen by the "playlist_id" argument. An edit field
 * is prefilled with the current name, read by querying only the name column with the id bound as a
 * selection argument. A SecurityException during that lookup leaves the field empty. On OK the
 * text is trimmed and, if anything remains, written to that playlist's row, after which
 * "plylstcgd" is posted on the default EventBus. Update failures are printed, and the dialog
 * closes in every case.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Bundle
import android.provider.MediaStore
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R

class RenamePlaylistDialog : DialogFragment() {

    companion object {

        const val NO_ID = 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        // getLong gives 0 when the key is missing, so the query then matches no row and the field
        // stays empty.
        val playlistId = arguments.getLong("playlist_id")

        // The context must be an Activity, since its layout inflater builds the edit field.
        val layout = (context as Activity).layoutInflater.inflate(R.layout.lay_edittext, null)
        val playlistName = layout.findViewById<EditText>(R.id.playlist_name)

        // Current playlist name, or empty when it can't be read
        var currentName: String? = ""
        try {
            val cursor = requireContext().contentResolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, arrayOf("name"), "_id=?",
                arrayOf(playlistId.toString()), null
            )
            if (cursor != null) {
                try {
                    // Only the first matching row is read; with no match the name stays empty.
                    if (cursor.moveToFirst()) {
                        currentName = cursor.getString(0)
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading the column
                    // throws.
                    cursor.close()
                }
            }
        } catch (e: SecurityException) {
        }
        playlistName.setText(currentName)

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.rename))
            .setView(layout)
            .setPositiveButton(
                android.R.string.ok
            ) { dialogInterface, which ->
                var name = playlistName.text.toString()
                // Trimming turns a whitespace-only entry such as "   " into "", which the check
                // below then skips.
                name = name.trim()

                if (!name.isNullOrEmpty()) {
                    val context = requireActivity()
                    try {
                        val values = ContentValues(1)
                        values.put("name", name)
                        // The selection embeds the same id that was queried above, so only that
                        // playlist's row gets the new name.
                        context.contentResolver.update(
                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_id=$playlistId", null
                        )
                        EventBus.getDefault().post("plylstcgd")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Runs whether or not a name was saved, so OK always closes the dialog.
                dialogInterface.dismiss()
            }.setNegativeButton(android.R.string.cancel, DismissClickListener).create()
    }

    /**
     * Unlike the no-op listeners in the other dialogs, this one dismisses explicitly on cancel.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
            dialogInterface.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
