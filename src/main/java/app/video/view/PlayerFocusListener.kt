/*
 * Reacts to audio focus changes for the VideoView that owns this listener. Permanent loss pauses
 * the view, and gives up its focus, only while imageLoaderReady is false. Transient loss pauses
 * the view and remembers whether it was playing. A later gain restarts playback only if that
 * transient pause happened.
 */
package app.video.view

import android.media.AudioManager
import vqp.cod.live.MyApplication

class PlayerFocusListener(val owner: VideoView) :
    AudioManager.OnAudioFocusChangeListener {

    /**
     * True only between a transient loss and the next gain, so a gain after any other kind of loss
     * never restarts playback.
     */
    var pausedByFocusLoss = false
    /**
     * -1 means no duck is pending; a duck while playing sets 1000.
     */
    var duckDelay = -1

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (!MyApplication.getInstance().imageLoaderReady) {
                    owner.updateAudioFocus(false)
                    owner.pause()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                pausedByFocusLoss = true
                // playWhenReady holds whether the view was playing. Gain uses it to decide
                // whether to start again.
                owner.playWhenReady = owner.isPlaying()
                if (owner.playWhenReady) {
                    owner.pause()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (owner.getmMediaPlayer() != null && owner.getmMediaPlayer()!!.isPlaying) {
                    duckDelay = 1_000
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (duckDelay != -1) {
                    if (owner.getmMediaPlayer() != null) {
                        duckDelay = -1
                    }
                }
                // The flag is cleared here, so a second gain in a row does nothing.
                if (pausedByFocusLoss) {
                    if (owner.playWhenReady) {
                        owner.start()
                    }
                    pausedByFocusLoss = false
                }
            }
        }
    }
}
