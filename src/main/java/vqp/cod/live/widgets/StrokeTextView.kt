/*
 * Draws the text twice. The first pass is the text layout in black with a 2 dp stroke, which is 6
 * px at density 3; the second is the normal TextView draw. With no layout yet, only the normal
 * draw runs.
 */
package vqp.cod.live.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text drawn over a dark outline, readable over any video frame.
 */
class StrokeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {
    private val outlineWidth = 2 * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        val textLayout = layout
        if (textLayout != null) {
            // the outline first; super.onDraw then fills the text in its own colour on top
            canvas.save()
            // Moves the canvas to where TextView places its layout so the outline lies under the
            // glyphs; restore undoes this before super.onDraw.
            canvas.translate(compoundPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = outlineWidth
            paint.color = Color.BLACK
            textLayout.draw(canvas)
            paint.style = Paint.Style.FILL
            canvas.restore()
        }
        super.onDraw(canvas)
    }
}
