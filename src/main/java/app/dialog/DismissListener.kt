package app.dialog

import android.content.DialogInterface

/**
 * Click listener for a do-nothing button (only for dismissing a dialog)
 */
object DismissListener : DialogInterface.OnClickListener {

    /**
     * which is ignored, so any button this is attached to just closes the dialog.
     */
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
