/*
 * Maps eight fixed action codes to playback commands sent through MusicPlayerRemote. The
 * constructor is private, so the companion object holds the only instances. Each instance can be
 * shared by any number of buttons. The pairs 0/1, 4/5 and 6/7 behave the same here. Shuffle
 * toggles between 0 and 1, and repeat cycles 0 to 1 to 2 and back to 0. Every command except
 * play/pause does nothing while the playback service is null.
 */
package vqp.cod.live.audio.fragment

import android.view.View
import app.audio.settings.MusicPlayerRemote

internal class PlaybackControlClickListener private constructor(private val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            4, 5 -> {
                if (MusicPlayerRemote.playbackService != null) {
                    MusicPlayerRemote.playbackService!!.next(true)
                }
            }
            6, 7 -> {
                MusicPlayerRemote.togglePlayback()
            }
            0, 1 -> {
                if (MusicPlayerRemote.playbackService != null) {
                    MusicPlayerRemote.playbackService!!.previous(true)
                }
            }
            2 -> if (MusicPlayerRemote.playbackService != null) {
                if (MusicPlayerRemote.playbackService!!.shuffleMode == 0) {
                    MusicPlayerRemote.playbackService!!.setShuffleMode(1)
                } else {
                    MusicPlayerRemote.playbackService!!.setShuffleMode(0)
                }
            }
            3 -> if (MusicPlayerRemote.playbackService != null) {
                // Any mode other than 0 or 1 goes to 0, so even an unexpected value re-enters the
                // cycle.
                when (MusicPlayerRemote.playbackService!!.repeatMode) {
                    0 -> MusicPlayerRemote.playbackService!!.setRepeatMode(1)
                    1 -> MusicPlayerRemote.playbackService!!.setRepeatMode(2)
                    else -> MusicPlayerRemote.playbackService!!.setRepeatMode(0)
                }
            }
        }
    }

    /**
     * These instances hold no state beyond their code, so sharing one across several views is
     * harmless.
     */
    companion object {
        val previous: PlaybackControlClickListener =
            PlaybackControlClickListener(0)
        val previousBottom: PlaybackControlClickListener =
            PlaybackControlClickListener(1)
        val shuffle: PlaybackControlClickListener = PlaybackControlClickListener(2)
        val repeat: PlaybackControlClickListener = PlaybackControlClickListener(3)
        val next: PlaybackControlClickListener = PlaybackControlClickListener(4)
        val nextBottom: PlaybackControlClickListener = PlaybackControlClickListener(5)
        val playPause: PlaybackControlClickListener = PlaybackControlClickListener(6)
        val playPauseBottom: PlaybackControlClickListener =
            PlaybackControlClickListener(7)
    }

}
