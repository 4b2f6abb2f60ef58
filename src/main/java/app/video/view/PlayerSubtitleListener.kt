/*
 * Shows each timed-text cue in the owner's subtitle view as parsed HTML, only while isReady is set
 * and the cue is non-null.
 */
package app.video.view

import android.text.Html
import tv.danmaku.ijk.media.player.IjkTimedText
import tv.danmaku.ijk.media.player.IMediaPlayer

class PlayerSubtitleListener(val owner: VideoView) : IMediaPlayer.OnTimedTextListener {

    override fun onTimedText(mp: IMediaPlayer?, text: IjkTimedText?) {
        if (owner.isReady && text != null) {
            owner.subTitleView?.text = Html.fromHtml(text.text)
        }
    }
}
