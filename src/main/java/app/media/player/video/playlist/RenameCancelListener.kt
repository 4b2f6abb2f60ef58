/*
 * Stateless close action for the playlist name dialogs, shared by all of them as one object.
 */
package app.media.player.video.playlist

import android.content.DialogInterface

/** Cancel of the rename and new playlist dialogs: closes the dialog, nothing is written. */
object RenameCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
