/*
 * Plays a song from MainActivity's library through MusicListsTest's helpers, pauses it, and then
 * works the bottom seek bar's change listener by hand. The listener is called directly, so the
 * test controls the timing exactly. After each call, both the service's player thread and the main
 * looper are drained before the position is read.
 */
package vqp.cod.live.audio.fragment

import android.os.Looper
import android.widget.SeekBar
import app.audio.settings.MusicPlayerRemote
import app.ui.album.MusicListsTest
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vqp.cod.live.R

/** The now-playing screen of MainActivity, over the library that MusicListsTest's start indexes. */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class PlayerFragmentTest {

    @get:Rule
    val storage = TemporaryFolder()

    @After
    fun tearDown() {
        // Stops what MusicListsTest.start set up, so the service and activity don't reach the next
        // test.
        MusicListsTest.stop()
    }

    /** The drag seeks at most every 800 ms, and letting go seeks to the chosen place, however soon after. */
    @Test
    fun releasingTheSeekBarSeeksToTheChosenPlace() {
        val main = MusicListsTest.start(storage.root)
        // Clicking row 2 of tab 2 starts playback.
        MusicListsTest.row(MusicListsTest.tab(main, 2), 2).performClick()
        val service = MusicPlayerRemote.playbackService!!
        MusicListsTest.idle { service.isPlaying }
        // Pausing stops the position from moving on its own, so only seeks change it.
        service.pause()
        // A second of looper time lets the pause and any pending updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val duration = MusicPlayerRemote.getSongDurationMillis()
        val bar = main.findViewById<SeekBar>(R.id.seekbarBar_bottom)
        // The listener is taken from the shadow and called directly, as the bar would call it
        // while a finger moves.
        val drag = shadowOf(bar).onSeekBarChangeListener
        // where the player is once it has done the seeks asked of it
        val position = { shadowOf(service.playerThread.looper).idle(); shadowOf(Looper.getMainLooper()).idle(); service.position }
        drag.onStartTrackingTouch(bar)
        // The bar's range runs to 1000 here, so 250 is a quarter of the song.
        drag.onProgressChanged(bar, 250, true)
        assertEquals(duration / 4, position())
        // This comes right after the first seek, inside the 800 ms window, so the position stays
        // at a quarter.
        drag.onProgressChanged(bar, 750, true)
        assertEquals(duration / 4, position())
        // Letting go seeks at once to the last progress, 750.
        drag.onStopTrackingTouch(bar)
        assertEquals(duration * 3 / 4, position())
    }
}
