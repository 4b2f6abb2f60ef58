/*
 * Stand-in for the app's ffmpeg job service, whose native ffmpeg library no registry serves. It
 * holds the one job that VideoEditorActivity starts (com.cmd.runner runs Debian's `ffmpeg` with
 * the app's own arguments), tells the bound screen the job's percentage through the static
 * ProgressListener while it runs (handler message 9), and keeps itself started while a job runs,
 * so that the job goes on when the screen is left. reset() cancels the job.
 */
package com.admob.ads

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.cmd.runner.FFmpegCommand

class CmdService : Service() {

    inner class LocalBinder : Binder() {
        val service: CmdService
            get() = this@CmdService
    }

    interface ProgressListener {
        fun onProgress(percent: Int)
    }

    private val binder = LocalBinder()

    /** The input of the current job. */
    var currentPath: String? = null

    /** True from the start of a job until reset(), also once it has finished (100 percent). */
    var isProcessing = false

    /** Percentage last reported for the current job. */
    var openPercentage = 0

    /** Length of the job's output in seconds. */
    var duration = 0

    val ffCmd = FFmpegCommand()

    val handler = Handler(Looper.getMainLooper()) { message ->
        if (message.what == PROGRESS) reportProgress()
        true
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** A started service outlives the screen that bound it. */
    fun onTaskStarted() {
        openPercentage = 0
        startService(Intent(this, CmdService::class.java))
    }

    private fun reportProgress() {
        if (!isProcessing || openPercentage == 100) return
        openPercentage = if (duration > 0) (ffCmd.timeMs / 10 / duration).toInt().coerceIn(0, 99) else 0
        listener?.onProgress(openPercentage)
        handler.sendMessageDelayed(handler.obtainMessage(PROGRESS), 500L)
    }

    /** The job ended well: it reads 100 percent until the screen resets it. */
    fun onTaskFinished() {
        handler.removeMessages(PROGRESS)
        openPercentage = 100
        listener?.onProgress(100)
    }

    /** Cancels the running job, if any, and forgets the job. */
    fun reset() {
        ffCmd.cancel()
        handler.removeMessages(PROGRESS)
        isProcessing = false
        openPercentage = 0
        stopSelf()
    }

    override fun onDestroy() {
        ffCmd.cancel()
        handler.removeMessages(PROGRESS)
        super.onDestroy()
    }

    companion object {
        private const val PROGRESS = 9

        @JvmStatic
        var listener: ProgressListener? = null
    }
}
