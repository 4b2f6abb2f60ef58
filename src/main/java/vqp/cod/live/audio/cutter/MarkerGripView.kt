/*
 * Turns touch and key input on a marker image into Listener calls that name the marker, leaving
 * the listener to move it. Touches report screen x, so positions stay comparable while the marker
 * itself moves; a fling adds one extra call after the release. Pressing takes focus, so the arrow
 * keys then nudge this marker, and losing focus reports it idle.
 */
package vqp.cod.live.audio.cutter

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * A selection marker of the audio cutter. It is dragged with a finger (screen x positions go to the
 * listener), flung, or nudged with the left and right keys while it has focus.
 */
class MarkerGripView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    interface Listener {
        fun onMarkerPressed(marker: MarkerGripView, x: Float)
        fun onMarkerDragged(marker: MarkerGripView, x: Float)
        fun onMarkerReleased(marker: MarkerGripView)
        fun onMarkerFlung(marker: MarkerGripView, vx: Int)
        fun onMarkerDragEnded(marker: MarkerGripView)
        fun onMarkerNudged(marker: MarkerGripView, vx: Int)
        fun onMarkerIdle(marker: MarkerGripView)
    }

    private var listener: Listener? = null
    /**
     * Set by the detector's onFling while it handles the current event; cleared before each event.
     */
    private var flingVelocity = 0f
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            flingVelocity = velocityX
            return true
        }
    })

    init {
        // Without focus the marker would never receive the key events handled below.
        isFocusable = true
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a listener the touch is not consumed.
        val markerListener = listener ?: return false
        flingVelocity = 0f
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                markerListener.onMarkerPressed(this, event.rawX)
            }
            MotionEvent.ACTION_MOVE -> markerListener.onMarkerDragged(this, event.rawX)
            MotionEvent.ACTION_UP -> {
                // The release is always reported first; the fling follows only when onFling fired
                // for this ACTION_UP. Example: 1500 px/s gives 50.
                markerListener.onMarkerReleased(this)
                // A fling carries the marker on by a thirtieth of the velocity, in pixels.
                if (flingVelocity != 0f) markerListener.onMarkerFlung(this, (flingVelocity / 30).toInt())
            }
        }
        return true
    }

    /** Left moves the marker back and right forward, faster the longer the key is held. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // repeatCount is 0 on the first press and grows while the key auto-repeats, so the fourth
        // repeat gives a step of 5.
        val step = 1 + event.repeatCount
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> listener?.onMarkerNudged(this, step)
            KeyEvent.KEYCODE_DPAD_RIGHT -> listener?.onMarkerNudged(this, -step)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Releasing an arrow key ends the nudge the same way a drag ends.
            listener?.onMarkerDragEnded(this)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (!gainFocus) listener?.onMarkerIdle(this)
    }
}
