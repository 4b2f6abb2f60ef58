/*
 * Dialog button listener that just cancels the dialog it was clicked in.
 */
package app.folderbrowser

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.cancel()
    }
}
