/*
 * Handles audio focus changes for VideoPlaybackService. Permanent loss always gives up focus and
 * pauses playback. Transient loss pauses playback and stores in autoPlayEnabled whether it was
 * playing. A gain restarts playback only after such a transient pause.
 */
package video.playback

import android.media.AudioManager
import vqp.cod.live.video.services.VideoPlaybackService

class PlaybackFocusListener(val service: VideoPlaybackService) :
    AudioManager.OnAudioFocusChangeListener {

    var pausedByFocusLoss = false
    var duckDelay = -1

    override fun onAudioFocusChange(focusChange: Int) {

        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {

                // Unlike the view's listener, this path has no condition.
                service.setAudioFocus(false)

                service.pausePlayback()

            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {

                pausedByFocusLoss = true

                service.apply {
                    // autoPlayEnabled is overwritten with the current playing state on each
                    // transient loss.
                    autoPlayEnabled = isPlaying
                    if (autoPlayEnabled) {
                        pausePlayback()
                    }
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (service.mediaPlayer != null) {
                    if (service.isPlaying) {
                        // A duck only records 1000 in duckDelay; playback is not paused.
                        duckDelay = 1_000
                    }
                }
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                // resume playback
                if (duckDelay != -1) {
                    if (service.mediaPlayer != null) {
                        duckDelay = -1
                    }
                }
                // The flag is cleared after use, so repeated gains restart playback at most once.
                if (pausedByFocusLoss) {
                    service.apply {
                        if (autoPlayEnabled) {
                            startPlayback()
                        }
                    }
                    pausedByFocusLoss = false
                }
            }
        }
    }
}
