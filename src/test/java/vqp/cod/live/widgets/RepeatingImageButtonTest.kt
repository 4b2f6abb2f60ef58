/*
 * Checks RepeatingImageButton's repeat loop. Once pressed and long-clicked, it calls
 * repeatListener every repeatInterval ms with a count starting at 0, and an ACTION_UP stops
 * further calls.
 */
package vqp.cod.live.widgets

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RepeatingImageButtonTest {

    @Test
    fun heldButtonRepeatsEveryIntervalUntilReleased() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = RepeatingImageButton(activity)
        activity.setContentView(button)
        val repeats = ArrayList<Int>()
        button.repeatListener = RepeatingImageButton.RepeatListener { _, _, count -> repeats.add(count) }
        button.repeatInterval = 150
        // The button must be pressed for the long click to start repeating.
        button.isPressed = true
        button.performLongClick()
        // With a 150 ms interval, 320 ms covers calls at 0, 150 and 300 ms, counted 0, 1 and 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(320))
        assertEquals(listOf(0, 1, 2), repeats)

        val now = SystemClock.uptimeMillis()
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // 600 ms after release would hold four more intervals, yet no call arrives, so the count
        // stays at 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(3, repeats.size)
    }
}
