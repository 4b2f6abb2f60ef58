package vqp.cod.live.widgets.plypuse

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import vqp.cod.live.R

/**
 * A clickable button that draws a play triangle or two pause bars.
 */
class PlayPauseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    var isPlaying = false
        private set

    init {
        paint.color = ContextCompat.getColor(context, R.color.colorAccent)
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
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        if (isPlaying) {
            canvas.drawRect(left + size * 0.2f, top + size * 0.15f, left + size * 0.42f, top + size * 0.85f, paint)
            canvas.drawRect(left + size * 0.58f, top + size * 0.15f, left + size * 0.8f, top + size * 0.85f, paint)
        } else {
            path.reset()
            path.moveTo(left + size * 0.25f, top + size * 0.15f)
            path.lineTo(left + size * 0.85f, top + size * 0.5f)
            path.lineTo(left + size * 0.25f, top + size * 0.85f)
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
