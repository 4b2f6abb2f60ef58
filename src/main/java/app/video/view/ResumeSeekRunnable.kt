package app.video.view

/**
 * Seeks the view to a saved position (ms).
 */
class ResumeSeekRunnable(val owner: VideoView, val pos: Long) : Runnable {
    override fun run() {
        owner.seekToPosition(pos.toInt())
    }
}
