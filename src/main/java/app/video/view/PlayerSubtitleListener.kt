package app.video.view

import android.text.Html
import n0.d.a.a.a.b.b
import n0.d.a.a.a.c.e

class PlayerSubtitleListener(val owner: VideoView) : b.h {

    override fun a(mp: b?, text: e?) {
        // Cues are ignored until the view is ready. Text is parsed as HTML so markup renders as
        // styling.
        if (owner.isReady && text != null) {
            owner.subTitleView?.text = Html.fromHtml(text.a)
        }
    }
}
