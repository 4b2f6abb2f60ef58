/*
 * Deletes a video playlist when the dialog's OK is pressed, then broadcasts the change.
 */
package app.media.player.video.playlist

import android.content.Context
import android.content.DialogInterface
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.db.AppDatabase

/**
 * OK of the delete dialog: removes the video playlist playlistId with its entries (the video
 * files stay) and tells the playlist screens to reload.
 */
class DeletePlaylistClickListener(private val context: Context, private val playlistId: Long) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val dao = AppDatabase.getInstance(context).playlistDao()
        // Entries are deleted before the playlist row, and the event is posted only after both
        // deletes return.
        dao.deletePlaylistVideos(playlistId)
        dao.deletePlaylist(playlistId)
        EventBus.getDefault().post("vidplayslschnged")
    }
}
