/*
 * A shared, stateless listener for callers that never cancel a read.
 */
package app.audio.cutter

/**
 * Progress listener that lets every reading run to its end.
 */
object KeepReadingListener : SoundFile.ProgressListener {
    override fun onProgress(fraction: Double): Boolean = true
}
