package app.video.view

import com.android.media.video.player.base.MediaPlayer2

/**
 * Keeps how much of a streamed source the player has buffered, in percent.
 */
class BufferListener(val owner: VideoView) : MediaPlayer2.OnBufferingUpdateListener {
    var bufferedPercent = 0

    override fun onBufferingUpdate(mp: MediaPlayer2, percent: Int) {
        bufferedPercent = percent
    }
}
