package app.video.view

import android.content.Context
import android.widget.FrameLayout
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Frame that holds the render view of a video player.
 */
open class BaseVideoView(context: Context) : FrameLayout(context) {

    /** Sets the player's options before a source is opened. */
    fun initPlayerOptions(player: IjkMediaPlayer, accurateSeek: Boolean, hardwareDecoder: Boolean) {
        app.util.PlayerHelpers.setPlayerOptions(player, accurateSeek, hardwareDecoder)
    }
}
