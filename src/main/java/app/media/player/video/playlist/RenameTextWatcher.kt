/*
 * Re-checks the typed playlist name after every edit and switches the dialog's OK button to match.
 */
package app.media.player.video.playlist

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import vqp.cod.live.db.AppDatabase

/**
 * Enables the dialog's OK button only while the typed name is not empty and no video playlist
 * has it yet.
 */
class RenameTextWatcher(private val dialog: AlertDialog, private val context: Context) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val name = s.toString().trim()
        // All playlists are read on every edit and compared exactly with the trimmed text. So
        // "Road " counts as taken when "Road" exists, while "road" does not.
        val taken = AppDatabase.getInstance(context).playlistDao().getAllPlaylists().any { it.playlistName == name }
        // getButton may be null before the dialog shows, and the ?. call then skips the
        // assignment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = name.isNotEmpty() && !taken
    }
}
