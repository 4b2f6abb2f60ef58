/*
 * Closes the delete dialog with no change; it holds no state, so one shared object serves every
 * dialog.
 */
package app.media.player.video.playlist

import android.content.DialogInterface

/** Cancel of the delete dialog: closes it, the playlist stays. */
object DeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
