package app.video.view

import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Takes the video size and sample ratio the player reports and resizes the render view.
 */
class SizeChangedListener(val owner: VideoView) : IMediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int) {
        owner.mVideoWidth = width
        owner.mVideoHeight = height
        owner.videoSarNum = sarNum
        owner.videoSarDen = sarDen
        if (width != 0 && height != 0) {
            owner.renderView?.run {
                setVideoSize(width, height)
                setVideoSampleAspectRatio(sarNum, sarDen)
            }
            owner.requestLayout()
        }
    }
}
