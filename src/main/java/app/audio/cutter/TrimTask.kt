package app.audio.cutter

import java.io.File
import vqp.cod.live.audio.cutter.AudioEditorActivity

/**
 * Writes the frames from startFrame up to endFrame into file, then opens the output with
 * SoundFile.create.
 */
internal class TrimTask(
    val activity: AudioEditorActivity,
    val file: File,
    private val startFrame: Int,
    private val endFrame: Int,
    private val outputPath: String,
    var failed: Boolean
) : () -> Unit {

    override fun invoke() {
        try {
            activity.soundFile!!.writeFile(
                file, startFrame, endFrame - startFrame
            )
            SoundFile.create(outputPath, KeepReadingListener)
        } catch (e: Exception) {
            // Any exception only sets failed, so completion is still posted below.
            failed = true
        }
        activity.runOnUiThread(TrimCompleteRunnable(this))
    }

}
