package app.video.view

import android.text.Html
import com.android.media.video.player.IjkTimedText
import com.android.media.video.player.base.MediaPlayer2

class PlayerSubtitleListener(val owner: VideoView) : MediaPlayer2.OnTimedTextListener {

    override fun onTimedText(mp: MediaPlayer2?, text: IjkTimedText?) {
        // Cues are ignored until the view is ready. Text is parsed as HTML so markup renders as
        // styling.
        if (owner.isReady && text != null) {
            owner.subTitleView?.text = Html.fromHtml(text.text)
        }
    }
}
