/*
 * Asks the user to confirm locking or unlocking a list of file paths passed in the launching
 * intent. onCreate reads the paths and an operation code, then starts observing the view model's
 * result and makes sure the view model has an Fpu. It then shows a dialog whose positive button
 * runs loadLocks on the IO dispatcher. A true result shows a toast and finishes the activity 500
 * ms later. onActivityResult handles a successful reply to request 818 by saving the granted tree
 * URI and persisting read and write access to it.
 */
package vqp.cod.live.video.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import app.files.FileActions
import app.lock.viewmodel.loadLocks
import app.lock.viewmodel.LockVideoViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.lock.Fpu
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vqp.cod.live.R

class LockActivity : AppCompatActivity() {
    private var locked: Boolean = false
    private var lockItems: ArrayList<String>? = null
    private lateinit var viewModel: LockVideoViewModel
    private var operation: Int = 0
    private var confirmDialog: AlertDialog? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        // Replies with another code, a non-OK result or no intent go straight to the superclass.
        if (resultCode == Activity.RESULT_OK &&
                intent != null && requestCode == 818) {
            val treeUri = intent.data

            // Records the granted URI string under "permission"; skipped without error if fpu is
            // null.
            viewModel.fpu?.prefs?.edit()?.run {
                putString("permission", intent.data.toString())
                apply()
            }
            // Taking a persistable grant keeps access to the chosen tree after the app restarts,
            // not just for this reply.
            contentResolver.takePersistableUriPermission(
                    treeUri!!,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        super.onActivityResult(requestCode, resultCode, intent)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.viewModel = ViewModelProviders.of(this).get(LockVideoViewModel::class.java)
        // A launch with no extras bundle throws here through the assertion. A missing lckitms list
        // leaves lockItems null, and that null is passed on to the message builder and to
        // loadLocks.
        this.lockItems = intent.extras!!.getStringArrayList("lckitms")
        operation = intent.extras!!.getInt("oprtn")
        // 679 is the lock operation, anything else unlocks
        locked = operation == 679
        // The observer is tied to this activity's lifecycle, so it stops receiving results once
        // the activity is destroyed. A failed run leaves the screen to the storage-access dialog.
        viewModel.resultLiveData.observe(this@LockActivity, Observer<Boolean?> { result ->
            if (result != true) return@Observer
            es.dmoral.toasty.Toasty.normal(
                    this@LockActivity, getString(if (locked) R.string.files_locked else R.string.files_unlocked)
            ).show()
            app.util.Helpers.delayed(500L) { finish() }
        })
        // The view model survives rotation, so an Fpu made by an earlier instance is reused. Its
        // prefs are what onActivityResult writes to.
        if (viewModel.fpu == null) {
            viewModel.fpu = Fpu(this)
        }

        val dialog = MaterialAlertDialogBuilder(this)
        dialog.setTitle(if (locked) getString(R.string.lock) else getString(R.string.unlock))
        val message = FileActions.buildDeleteMessage(this, lockItems)
        dialog.setMessage(message)
        // Each button gets its own DialogClickListener instance, and the listener chooses its
        // branch from the button code.
        dialog.setPositiveButton(if (locked) R.string.lock else R.string.unlock, DialogClickListener(this))
        dialog.setNegativeButton(android.R.string.cancel, DialogClickListener(this))
        confirmDialog = dialog.create().apply { show() }


    }

    // The dialog goes with the activity, so a recreated one (after rotation) shows its own.
    override fun onDestroy() {
        // Dismissing the dialog here stops it from outliving the activity's window.
        confirmDialog?.dismiss()
        super.onDestroy()
    }


    /**
     * A nested class, so it can read the activity's private locked flag, items and view model.
     */
    private class DialogClickListener(context: LockActivity) : DialogInterface.OnClickListener {
        private val activity = context

        override fun onClick(dialog: DialogInterface?, which: Int) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val messages = activity.lockItems
                    val isLock: Boolean = activity.locked
                    val viewModel: LockVideoViewModel = activity.viewModel
                    // Work is launched only while loaded is false; otherwise the press does
                    // nothing more.
                    if (viewModel.loaded.not()) {
                        // Starts at false and is handed to loadLocks along with the other
                        // arguments.
                        val completion = Ref.BooleanRef()
                        completion.element = false
                        // viewModelScope cancels the job if the view model is cleared, and
                        // Dispatchers.IO keeps it off the main thread.
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            // The list is copied into an ArrayList<String?> to fit the parameter
                            // type, and a null list stays null.
                            loadLocks(viewModel, isLock, activity, messages?.let { ArrayList<String?>(it) }, completion)
                        }
                    }
                    return
                }
                // Cancel only finishes the activity; nothing is launched.
                DialogInterface.BUTTON_NEGATIVE -> activity.finish()
            }
        }
    }
}
