/*
 * Stamps SeekTest.completionTime with the wall-clock time in milliseconds when the player reports
 * the end of playback.
 */
package app.core.base.audio.cutter

import android.media.MediaPlayer

/** Records when the seek test's slice finished playing. */
class SeekTestCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        SeekTest.completionTime = System.currentTimeMillis()
    }
}
