package app.video.view

import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Keeps how much of a streamed source the player has buffered, in percent.
 */
class BufferListener(val owner: VideoView) : IMediaPlayer.OnBufferingUpdateListener {
    var bufferedPercent = 0

    override fun onBufferingUpdate(mp: IMediaPlayer, percent: Int) {
        bufferedPercent = percent
    }
}
