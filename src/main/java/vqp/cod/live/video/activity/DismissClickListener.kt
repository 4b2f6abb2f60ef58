/*
 * Usable as any dialog button's listener; it ignores which and dismisses the dialog.
 */
package vqp.cod.live.video.activity

import android.content.DialogInterface

/**
 * Only dismisses the dialog, whichever button was pressed.
 */
class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
