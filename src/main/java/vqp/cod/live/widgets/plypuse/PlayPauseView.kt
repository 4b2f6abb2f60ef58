/*
 * Draws one of two drawables according to the isPlaying flag. Only showPlay and showPause change
 * that flag, and each asks for a redraw.
 */
package vqp.cod.live.widgets.plypuse

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import vqp.cod.live.R

/**
 * A clickable button that draws the play or the pause image, fitted between its paddings.
 */
class PlayPauseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var isPlaying = false
        private set

    init {
        isClickable = true
    }

    fun showPlay() {
        isPlaying = false
        invalidate()
    }

    fun showPause() {
        isPlaying = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The drawable is fetched anew on every draw.
        val image = ContextCompat.getDrawable(context, if (isPlaying) R.drawable.pause_white else R.drawable.play_arrow_black_24dp)!!
        // The smaller ratio keeps the image's aspect. For example, a 100 x 60 content area and a
        // 24 x 24 image give scale 2.5, a 60 x 60 image and left = paddingLeft + 20.
        val scale = minOf((width - paddingLeft - paddingRight).toFloat() / image.intrinsicWidth,
            (height - paddingTop - paddingBottom).toFloat() / image.intrinsicHeight)
        val w = (image.intrinsicWidth * scale).toInt()
        val h = (image.intrinsicHeight * scale).toInt()
        val left = paddingLeft + (width - paddingLeft - paddingRight - w) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - h) / 2
        image.setBounds(left, top, left + w, top + h)
        image.draw(canvas)
    }
}
