/*
 * Checks the cutter's EditorGraph and MarkerGripView on their own, on a plain activity with the
 * bare Application. A 400×200 layout fixes the pixel space, and a generated file of 2000 silent
 * frames gives a graph where one pixel is one frame at the starting zoom. The tests convert
 * between seconds, frames, pixels and milliseconds at that zoom. They follow how zooming rescales
 * the selection and the view offset, and they record the order of listener calls that touches and
 * arrow keys produce.
 */
package vqp.cod.live.audio.cutter

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.audio.cutter.SoundFile
import app.core.base.audio.cutter.SeekTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cutter's waveform and selection markers as the editor drives them. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class EditorGraphTest {

    /**
     * Each test gets its own folder, so a.mp3 is written fresh and never appended to an earlier
     * one.
     */
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * The views only need a context, and one activity per test instance serves them all.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** 2000 silent MP3 frames: 44100 Hz, 1152 samples each, about 52 s. */
    private fun sound(): SoundFile {
        val file = File(dir.root, "a.mp3")
        repeat(2000) { file.appendBytes(SeekTest.silenceFrame) }
        // Returning true from onProgress lets reading run to the end, and the result is asserted
        // non-null.
        return SoundFile.create(file.path, object : SoundFile.ProgressListener {
            override fun onProgress(fraction: Double) = true
        })!!
    }

    private fun layout(view: View) {
        // Exact specs force the view to 400 by 200 whatever size it would choose, so half of 400
        // is the centre used by the zoom check.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 200)
    }

    /**
     * Each event uses its own time as both its down time and event time; callers space the times
     * so that the speed between moves, and with it drag against fling, is theirs to set.
     */
    private fun touch(view: View, action: Int, x: Float, time: Long = SystemClock.uptimeMillis()) =
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 50f, 0))

    @Test
    fun positionsConvertAtTheZoomAndZoomingRescalesTheSelection() {
        val graph = EditorGraph(activity, null)
        layout(graph)
        graph.setSoundFile(sound())
        // One pixel per frame: 2000 px; 15 s is 574 frames of 1152 samples at 44100 Hz.
        assertEquals(1.0, graph.zoomFactors[graph.zoomLevel], 0.0)
        assertEquals(2000, graph.maxPosition())
        assertEquals(574, graph.secondsToPixels(15.0))
        assertEquals(574, graph.secondsToFrames(15.0))
        // 1000 px is 1000 frames × 1152 / 44100 = 26.122 s, which comes out as 26122 ms.
        assertEquals(26122, graph.pixelsToMillis(1000))

        graph.selectionStart = 100
        graph.selectionEnd = 300
        graph.viewOffset = 0
        // Zooming in doubles the factor, so each selection end and the width double: 100→200,
        // 300→600, 2000→4000.
        graph.zoomIn()
        assertEquals(1, graph.zoomLevel)
        assertEquals(4000, graph.maxPosition())
        assertEquals(200, graph.selectionStart)
        assertEquals(600, graph.selectionEnd)
        // The pixel at the centre (200) stays at the centre: 400 - 200.
        assertEquals(200, graph.viewOffset)
        // At the doubled zoom 2000 px spans the same 1000 frames, so the time is unchanged.
        assertEquals(26122, graph.pixelsToMillis(2000))
        // Frames don't depend on the zoom.
        assertEquals(574, graph.secondsToFrames(15.0))

        // Deeper zoom has the lower index: from level 1, two more zoom-ins reach 0 and stop there.
        graph.zoomIn()
        graph.zoomIn()
        assertEquals(0, graph.zoomLevel)
        // Two calls more than there are levels show that zooming out stops at the last index.
        repeat(graph.zoomLevelCount + 2) { graph.zoomOut() }
        assertEquals(graph.zoomLevelCount - 1, graph.zoomLevel)
        // Zoomed out no further than about 600 pixels for the whole file.
        assertEquals(1000, graph.maxPosition())
    }

    @Test
    fun touchesOnTheGraphReachTheListener() {
        val graph = EditorGraph(activity, null)
        layout(graph)
        val calls = ArrayList<String>()
        graph.setListener(object : EditorGraph.Listener {
            override fun onGraphLayout() {}
            override fun onGraphPressed(x: Float) { calls.add("pressed $x") }
            override fun onGraphDragged(x: Float) { calls.add("dragged $x") }
            override fun onGraphReleased() { calls.add("released") }
            override fun onGraphIdle() {}
            override fun onGraphFlung(vx: Float) { calls.add("flung") }
            override fun onGraphDragEnded() { calls.add("drag ended") }
        })
        val start = SystemClock.uptimeMillis()
        // The move comes 500 ms after the press, 10 px in half a second, far too slow for a fling.
        touch(graph, MotionEvent.ACTION_DOWN, 100f, start)
        touch(graph, MotionEvent.ACTION_MOVE, 90f, start + 500)
        touch(graph, MotionEvent.ACTION_UP, 90f, start + 1000)
        // A slow lift reports the release and then the end of the drag, in that order.
        assertEquals(listOf("pressed 100.0", "dragged 90.0", "released", "drag ended"), calls)

        // A fast swipe is a fling, which takes the place of the release.
        calls.clear()
        val t = start + 2000
        touch(graph, MotionEvent.ACTION_DOWN, 300f, t)
        // 100 px every 10 ms is about 10000 px/s.
        touch(graph, MotionEvent.ACTION_MOVE, 200f, t + 10)
        touch(graph, MotionEvent.ACTION_MOVE, 100f, t + 20)
        touch(graph, MotionEvent.ACTION_UP, 50f, t + 30)
        // The fling replaces both the release and the drag end.
        assertEquals(listOf("pressed 300.0", "dragged 200.0", "dragged 100.0", "flung"), calls)
    }

    @Test
    fun markersAreDraggedWithAFingerAndNudgedWithTheKeys() {
        // The marker is driven without a layout; only its listener calls are checked.
        val marker = MarkerGripView(activity, null)
        val calls = ArrayList<String>()
        marker.setListener(object : MarkerGripView.Listener {
            override fun onMarkerPressed(marker: MarkerGripView, x: Float) { calls.add("pressed $x") }
            override fun onMarkerDragged(marker: MarkerGripView, x: Float) { calls.add("dragged $x") }
            override fun onMarkerReleased(marker: MarkerGripView) { calls.add("released") }
            override fun onMarkerFlung(marker: MarkerGripView, vx: Int) { calls.add("flung") }
            override fun onMarkerDragEnded(marker: MarkerGripView) { calls.add("drag ended") }
            override fun onMarkerNudged(marker: MarkerGripView, vx: Int) { calls.add("nudged $vx") }
            override fun onMarkerIdle(marker: MarkerGripView) {}
        })
        val start = SystemClock.uptimeMillis()
        // A slow drag of 20 px over half a second, as on the graph.
        touch(marker, MotionEvent.ACTION_DOWN, 10f, start)
        touch(marker, MotionEvent.ACTION_MOVE, 30f, start + 500)
        touch(marker, MotionEvent.ACTION_UP, 30f, start + 1000)
        // Left nudges back (the editor subtracts vx), right forward; a held key speeds up.
        marker.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // The last argument is a repeat count of 3: a key held that long reports a step of 4, and
        // the right arrow gives it a negative sign.
        marker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 3))
        // Letting go of the key ends the drag, as lifting a finger does.
        marker.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(listOf("pressed 10.0", "dragged 30.0", "released", "nudged 1", "nudged -4", "drag ended"), calls)
    }
}
