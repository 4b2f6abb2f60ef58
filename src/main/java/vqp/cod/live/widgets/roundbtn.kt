/*
 * Keeps a clamped progress value, draws it as an arc with a pointer, and turns touch positions
 * into new values. Each down or move maps the finger's angle onto the sweep, sets progress and
 * tells the listener; lifting or cancelling then asks the listener to save. Setting progress from
 * code redraws but never calls the listener.
 */
package vqp.cod.live.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import vqp.cod.live.R
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Rotary knob with progress 0..100 over a 270 degree sweep, turned by dragging around its centre.
 * Its content description is drawn in the middle as its label.
 */
class roundbtn(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnProgressChangedListener {
        fun onProgressChanged(knob: roundbtn, progress: Int)

        /** Called when the finger leaves the knob, so the value can be stored. */
        fun saveBassTreble()
    }

    var progress = 0
        set(value) {
            // Values outside 0..100 are clamped; for example, 130 becomes 100.
            field = value.coerceIn(0, MAX)
            invalidate()
        }
    private var listener: OnProgressChangedListener? = null
    private val density = resources.displayMetrics.density
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.cutter_knob) }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.cutter_wave)
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
    }
    private val progressPaint = Paint(trackPaint).apply { color = ContextCompat.getColor(context, R.color.cutter_wave_selected) }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.cutter_label)
        textAlign = Paint.Align.CENTER
        textSize = 12 * density
    }

    fun setOnProgressChangedListener(listener: OnProgressChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Leaves 6 dp between the track and the view edge; a view too small for that draws
        // nothing.
        val radius = min(cx, cy) - 6 * density
        if (radius <= 0) return
        val arc = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        // Canvas angles run clockwise from 3 o'clock, so the track starts at the lower left and
        // ends at the lower right, leaving a 90 degree gap at the bottom.
        canvas.drawArc(arc, START_ANGLE, SWEEP, false, trackPaint)
        canvas.drawArc(arc, START_ANGLE, SWEEP * progress / MAX, false, progressPaint)
        canvas.drawCircle(cx, cy, radius - 8 * density, knobPaint)
        // Example: progress 50 gives 135 + 135 = 270 degrees, so the pointer points straight up.
        val angle = Math.toRadians((START_ANGLE + SWEEP * progress / MAX).toDouble())
        canvas.drawLine(cx, cy, cx + (radius - 8 * density) * cos(angle).toFloat(), cy + (radius - 8 * density) * sin(angle).toFloat(), progressPaint)
        // The baseline is raised by the descent, so the label's lowest point is 4 dp below the
        // track's bottom, in the gap.
        contentDescription?.let { canvas.drawText(it.toString(), cx, cy + radius + 4 * density - labelPaint.descent(), labelPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Angle from the start of the sweep (down-left), clockwise, in 0..360.
                var angle = Math.toDegrees(atan2((event.y - height / 2f).toDouble(), (event.x - width / 2f).toDouble())) - START_ANGLE
                // Examples: straight up gives -90 - 135 = -225, then 135, which is progress 50.
                // Straight down gives 90 - 135 = -45, then 315, which falls in the gap and is
                // ignored.
                if (angle < 0) angle += 360
                if (angle <= SWEEP) {
                    // Truncation means 100 is reached only at the very end of the sweep.
                    val value = (angle / SWEEP * MAX).toInt()
                    if (value != progress) {
                        progress = value
                        listener?.onProgressChanged(this, progress)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.saveBassTreble()
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true
    }

    companion object {
        const val MAX = 100
        private const val START_ANGLE = 135f
        private const val SWEEP = 270f
    }
}
