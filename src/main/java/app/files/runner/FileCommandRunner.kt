/*
 * A job runs through runInBackground, and its boolean result, or false if it threw, is handed to
 * the callback through runOnMainThread.
 */
package app.files.runner

import android.content.Context
import android.widget.Toast
import app.files.operations.FileOperation
import app.util.runInBackground
import app.util.runOnMainThread
import vqp.cod.live.R

/**
 * Told on the main thread how a file job ended; a failure shows a toast.
 */
open class FileTask(val context: Context?) {
    open fun onFinished(success: Boolean) {
        // A null context skips the toast, and success shows nothing.
        if (!success && context != null) Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show()
    }
}

/** The callback of a rename. */
class RenameCallback(context: Context) : FileTask(context)

/**
 * Runs file operations on a worker thread and reports to their callback.
 */
class FileCommandRunner(context: Context?) {
    /**
     * The application context outlives any screen, so a running job holds no activity.
     */
    private val context = context?.applicationContext

    fun execute(callback: FileTask, operation: FileOperation) {
        runInBackground {
            val success = try {
                operation.run(context)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            runOnMainThread { callback.onFinished(success) }
        }
    }
}
