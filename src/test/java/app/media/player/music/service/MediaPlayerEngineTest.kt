/*
 * Checks how MediaPlayerEngine finishes a track under each value of the gapless_playback setting.
 * Each test prepares the first URI on the engine's current player and offers the second as the
 * next source. It then plays the first song to its end on the paused main looper and reads the
 * listener's reports, which arrive in callback order.
 */
package app.media.player.music.service

import android.app.Application
import android.net.Uri
import android.os.Looper
import app.filebrowser.PreferenceUtils
import app.media.player.music.service.engine.MediaEngine
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class MediaPlayerEngineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val first = "content://media/external/audio/media/1"
    private val second = "content://media/external/audio/media/2"
    /**
     * Filled by the listener below, one entry per callback, so an assertion checks both which
     * callbacks came and how many.
     */
    private val reports = ArrayList<String>()
    private val engine = MediaPlayerEngine(app).apply {
        listener = object : MediaEngine.Listener {
            override fun onTrackEnded() { reports.add("ended") }
            override fun onTrackWentToNext() { reports.add("next") }
        }
    }

    @Before
    fun setUp() {
        for (uri in listOf(first, second)) {
            // Registers both URIs with the shadow player as 10,000 ms long with no preparation
            // delay; a URI not registered here is expected to fail to open.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(10_000, 0))
        }
    }

    @After
    fun tearDown() {
        // The settings store outlives the test's application.
        PreferenceUtils.getInstance(app).prefs.edit().clear().commit()
    }

    private fun playFirstToItsEnd() {
        engine.mediaPlayer.start()
        // Ten seconds of main-looper time match the registered 10,000 ms duration, so the first
        // song's completion fires within this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    /** Without gapless playback nothing is queued, and the song's end is reported as the end. */
    @Test
    fun aSongEndsOnItsOwnWithoutGaplessPlayback() {
        assertTrue(engine.prepareSource(engine.mediaPlayer, first))
        engine.setNextSource(second)
        // With the setting unset, nothing is prepared in advance.
        assertNull(engine.nextMediaPlayer)

        playFirstToItsEnd()
        assertEquals(listOf("ended"), reports)
    }

    /** With gapless playback the queued song takes over when the first one ends. */
    @Test
    fun theQueuedSongTakesOverWithGaplessPlayback() {
        // commit() writes synchronously, so the engine reads true when setNextSource runs.
        PreferenceUtils.getInstance(app).prefs.edit().putBoolean("gapless_playback", true).commit()
        assertTrue(engine.prepareSource(engine.mediaPlayer, first))
        engine.setNextSource(second)
        val queued = engine.nextMediaPlayer!!

        playFirstToItsEnd()
        assertEquals(listOf("next"), reports)
        // The queued player object itself becomes the current one, and the next slot is emptied.
        assertSame(queued, engine.mediaPlayer)
        assertNull(engine.nextMediaPlayer)
    }

    /** A song the player cannot open is refused. */
    @Test
    fun aSongThatCannotBeOpenedIsRefused() {
        // This URI was never registered in setUp, so the shadow player has no media for it.
        assertFalse(engine.prepareSource(engine.mediaPlayer, "content://media/external/audio/media/99"))
    }
}
