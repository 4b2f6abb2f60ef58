package app.video.view

import android.content.Context
import android.widget.FrameLayout
import com.android.media.video.player.abMediaPlayer

/**
 * Frame that holds the render view of a video player.
 */
open class BaseVideoView(context: Context) : FrameLayout(context) {

    /** Sets the player's options before a source is opened. */
    fun initPlayerOptions(player: abMediaPlayer, accurateSeek: Boolean, hardwareDecoder: Boolean) {
        player.setOption(abMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (hardwareDecoder) 1 else 0)
        player.setOption(abMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", if (accurateSeek) 1 else 0)
    }
}
