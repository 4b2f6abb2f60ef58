package app.audio.cutter

import android.content.DialogInterface

/**
 * Dialog button handler with no action, for buttons that need a listener.
 */
object NoOpDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
