/*
 * Handles the save button of a filename dialog: it turns the editor's selected start and end pixel
 * positions into frame numbers, shows a progress dialog and hands the trim to a background
 * TrimTask that writes that range to a new output path.
 */
package app.audio.cutter

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.widget.EditText
import app.util.runInBackground
import java.io.File
import vqp.cod.live.R
import vqp.cod.live.audio.cutter.AudioEditorActivity
import vqp.cod.live.audio.cutter.EditorGraph

class SaveClickListener(
        private val activity: AudioEditorActivity,
        private val view: View
    ) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val filename: EditText = view.findViewById(R.id.filename)
        // A Handler built without a looper uses the calling thread's, so the work runs on that
        // thread after this click returns.
        val mainHandler = Handler()
        mainHandler.post(object : Runnable {
            override fun run() {
                try {
                    // A null path from createOutputPath ends the save quietly, before any dialog
                    // is shown.
                    val path =
                        activity.createOutputPath(
                            filename.text.toString(),
                            activity.extension!!
                        )
                            ?: return
                    // Pixels become seconds, then frames, through the same graph view; endFrame
                    // minus startFrame is the frame count TrimTask writes.
                    val startTime: Double = activity.findViewById<EditorGraph>(R.id.graphview).pixelsToSeconds(activity.startPosition)
                    val endTime: Double = activity.findViewById<EditorGraph>(R.id.graphview).pixelsToSeconds(activity.endPosition)
                    val startFrame: Int = activity.findViewById<EditorGraph>(R.id.graphview).secondsToFrames(startTime)
                    val endFrame: Int = activity.findViewById<EditorGraph>(R.id.graphview).secondsToFrames(endTime)

                    // Kept on the activity so TrimCompleteRunnable can dismiss it when the task
                    // ends.
                    activity.progressDialog = ProgressDialog(activity)
                    activity.progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    activity.progressDialog!!.setTitle("Saving")
                    activity.progressDialog!!.isIndeterminate = true
                    activity.progressDialog!!.setCancelable(false)
                    activity.progressDialog!!.show()
                    val outPath = File(path)
                    runInBackground(TrimTask(activity, outPath, startFrame, endFrame, path, false))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
}
