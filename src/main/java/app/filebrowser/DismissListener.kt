/*
 * Dialog button listener that only closes the dialog, whichever button fired.
 */
package app.filebrowser

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
