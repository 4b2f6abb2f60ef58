/*
 * Checks roundbtn's touch handling on a 100x100 layout. The angle of each touch around the centre
 * sets progress over the sweep, and each change is reported through onProgressChanged. Only
 * ACTION_UP calls saveBassTreble.
 */
package vqp.cod.live.widgets

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The equalizer's knob: turning it sets the progress by angle; letting go asks to store it. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RoundbtnTest {

    @Test
    fun turningTheKnobSetsProgressAndReleaseSaves() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val knob = roundbtn(activity, null)
        // An exact 100x100 size puts the centre at (50, 50), which the touch angles are measured
        // from.
        knob.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        knob.layout(0, 0, 100, 100)
        val seen = ArrayList<Int>()
        var saved = 0
        knob.setOnProgressChangedListener(object : roundbtn.OnProgressChangedListener {
            override fun onProgressChanged(knob: roundbtn, progress: Int) { seen.add(progress) }
            override fun saveBassTreble() { saved++ }
        })
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) = knob.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        // Straight up is the middle of the 270 degree sweep, straight right three quarters.
        touch(MotionEvent.ACTION_DOWN, 50f, 0f)
        // Straight right lies 90 degrees past the middle, at 225 of 270 degrees, and 225 / 270 ×
        // 100 gives 83.
        touch(MotionEvent.ACTION_MOVE, 100f, 50f)
        // Straight down lies in the gap of the sweep and changes nothing.
        touch(MotionEvent.ACTION_MOVE, 50f, 100f)
        // Straight up gives 135 / 270, which is 50, and the downward move in the gap adds nothing.
        assertEquals(listOf(50, 83), seen)
        assertEquals(0, saved)
        // Releasing in the gap keeps 83 and saves once.
        touch(MotionEvent.ACTION_UP, 50f, 100f)
        assertEquals(83, knob.progress)
        assertEquals(1, saved)
    }
}
