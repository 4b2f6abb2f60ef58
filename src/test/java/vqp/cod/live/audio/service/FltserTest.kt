/*
 * Starts the floating-window player service fltser with its start action, a file Uri and an id of
 * -1, then inspects the single view it adds to the WindowManager. The title, the play state and
 * the play/pause icon are read from that view. Clicking play/pause pauses the player and swaps the
 * icon. Clicking close makes the service stop itself, and once it is destroyed its window is gone.
 */
package vqp.cod.live.audio.service

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import vqp.cod.live.R

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class FltserTest {

    @After
    fun tearDown() {
        // The media info provider and the create listener are static, so they are cleared after
        // the test.
        ShadowMediaPlayer.resetStaticState()
    }

    /** Started the way Actvity_floting starts it: plays the Uri in a floating window, pauses, and closes. */
    @Test
    fun playsTheUriInAFloatingWindowUntilClosed() {
        val app = RuntimeEnvironment.getApplication()
        // Any source reports a 60 s duration and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        var player: MediaPlayer? = null
        // only this service's player: a player thread left by another test may create one meanwhile
        ShadowMediaPlayer.setCreateListener { mp, _ -> if (Looper.myLooper() == Looper.getMainLooper()) player = mp }
        // The action string and the uri and id extras are what the service is started with; "%20"
        // in the Uri is an encoded space.
        val intent = Intent(app, fltser::class.java).setAction("vqp.cod.liveACTION_START")
            .putExtra("uri", "file:///sdcard/Music/Night%20Song.mp3").putExtra("id", "-1")
        // Creating and starting the service by hand runs onCreate and then onStartCommand with
        // start id 1.
        val controller = Robolectric.buildService(fltser::class.java, intent).create().startCommand(0, 1)
        // Runs whatever the start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // single() fails unless the service added exactly one window.
        val window = (shadowOf(windowManager) as ShadowWindowManagerImpl).views.single()
        // The title is the Uri's last path segment, with %20 turned into a space.
        assertEquals("Night Song.mp3", window.findViewById<TextView>(R.id.txt_title).text.toString())
        assertTrue(player!!.isPlaying)
        val playPause = window.findViewById<ImageView>(R.id.play_pause)
        // createdFromResId tells which drawable was set on the button.
        assertEquals(R.drawable.pause_white, shadowOf(playPause.drawable).createdFromResId)

        playPause.performClick()
        assertFalse(player!!.isPlaying)
        assertEquals(R.drawable.play_arrow_black_24dp, shadowOf(playPause.drawable).createdFromResId)

        window.findViewById<ImageView>(R.id.close).performClick()
        // Close makes the service stop itself; destroy is then run by hand, as the system would
        // run it.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        // Destroying the service removes its window.
        assertTrue((shadowOf(windowManager) as ShadowWindowManagerImpl).views.isEmpty())
    }
}
