/*
 * Writes a new name for a video playlist and broadcasts the change.
 */
package app.media.player.video.playlist

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.db.AppDatabase

/**
 * OK of the rename dialog: gives the video playlist playlistId the typed name and tells the
 * playlist screens to reload.
 */
class RenameClickListener(
    private val editText: EditText,
    private val context: Context,
    private val playlistId: Long
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The name is trimmed, so "  Road " is stored as "Road"; an all-blank entry writes nothing
        // and posts no event.
        val name = editText.text.toString().trim()
        if (name.isEmpty()) return
        AppDatabase.getInstance(context).playlistDao().renamePlaylist(playlistId, name)
        EventBus.getDefault().post("vidplayslschnged")
    }
}
