/*
 * Shows a PermissionDialog through the context's fragment manager when run; a context that is not
 * an AppCompatActivity, or a failing show, is caught and only logged.
 */
package app.filebrowser

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.lock.PermissionDialog

class ShowDialogRunnable(private val context: Context) : Runnable {

    override fun run() {
        try {
            val dialog: DialogFragment = PermissionDialog()

            val fm = (context as AppCompatActivity).supportFragmentManager
            dialog.show(fm, "Dialog Fragment")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
