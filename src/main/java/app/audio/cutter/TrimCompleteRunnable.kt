/*
 * Finishes a trim on the UI thread: reports a failure as lack of space, dismisses the progress
 * dialog, scans the output even after failure, then opens a fresh trimmed-files fragment after a
 * delay.
 */
package app.audio.cutter

import android.widget.Toast
import app.filebrowser.SongActions
import app.util.delayed
import es.dmoral.toasty.Toasty
import vqp.cod.live.R

internal class TrimCompleteRunnable(private val job: TrimTask) : Runnable {

    override fun run() {
        if (job.failed) {
            Toasty.error(job.activity, job.activity.getString(R.string.no_space), Toast.LENGTH_SHORT, true).show()
        }
        job.activity.progressDialog!!.dismiss()
        SongActions.scanAudioFilesInFolder(job.activity, job.file)
        delayed(700L) {
            MusicTrimmedFragment().show(
                job.activity.supportFragmentManager,
                "TRIMMEDFRAG"
            )
        }
    }
}
