/*
 * Stand-in for the app's ffmpeg runner (its native library is not served): reports the end of a
 * job to CmdService and VideoEditorActivity on the main thread. A finished job reads 100 percent
 * and stays the service's job until the screen resets it; a failed job is reset at once and
 * posts "ffmpeg_excte", so that the screen leaves its busy state; a cancelled job leaves no file.
 */
package com.cmd.runner

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.admob.ads.CmdService
import java.io.File
import org.greenrobot.eventbus.EventBus

class CommandCallback(private val service: CmdService, private val outputPath: String) {

    /** Called on the job's thread with ffmpeg's exit code. */
    fun onComplete(returnCode: Int) {
        Handler(Looper.getMainLooper()).post {
            when (returnCode) {
                FFmpegCommand.CANCELLED -> File(outputPath).delete()
                0 -> service.onTaskFinished()
                else -> {
                    File(outputPath).delete()
                    service.reset()
                    Toast.makeText(service, "ffmpeg failed ($returnCode)", Toast.LENGTH_LONG).show()
                    EventBus.getDefault().post("ffmpeg_excte")
                }
            }
        }
    }
}
