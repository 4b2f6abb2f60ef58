package app.audio.cutter

/**
 * Filter that accepts every value passed to it.
 */
object AcceptAllFilter : SoundFile.ItemHolder {
    override fun onProgress(d: Double): Boolean = true
}
