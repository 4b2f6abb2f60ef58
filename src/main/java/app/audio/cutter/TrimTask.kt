package app.audio.cutter

import java.io.File
import vqp.cod.live.audio.cutter.AudioEditorActivity

/**
 * Writes the frames from startOffset up to endOffset into file, then opens the output with
 * SoundFile.create.
 */
internal class TrimTask(
    val activity: AudioEditorActivity,
    val file: File,
    private val startOffset: Int,
    private val endOffset: Int,
    private val outputName: String,
    var failed: Boolean
) : () -> Unit {

    override fun invoke() {
        try {
            activity.soundFile!!.writeFile(
                file, startOffset, endOffset - startOffset
            )
            SoundFile.create(outputName, KeepReadingListener)
        } catch (e: Exception) {
            // Any exception only sets failed, so completion is still posted below.
            failed = true
        }
        activity.runOnUiThread(TrimCompleteRunnable(this))
    }

}
