/*
 * Drives the song menu's preview action on a themed activity with a temporary MP3, then checks the
 * preview dialog's seek bar, its end-time label, seeking on release, and a late audio focus
 * callback. The media player shadow reports the same duration for every source, so all timings
 * come from it and not from the file. The seek bar is moved with real touch events, and the
 * elapsed label is read back and compared with the bar's final progress. The focus listener is
 * taken from the AudioManager shadow while the dialog still holds its request, and is then called
 * after the dialog has been dismissed.
 */
package app.audio.fragment

import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.base.audio.cutter.SeekTest
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import vqp.cod.live.R

/** The song menu's "Preview": a small player dialog that plays the file, with a seek bar and audio focus. */
@RunWith(RobolectricTestRunner::class)
class PreviewPlayerFragmentTest {

    @get:Rule
    val storage = TemporaryFolder()

    @Test
    fun theBarSeeksWhereItIsLetGoAndFocusChangesAfterClosingAreIgnored() {
        // Every source the shadow player opens reports 90000 ms and no preparation delay, which is
        // why the end label must read 1:30 (90000 ms = 90 s = 1 min 30 s).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(90000, 0) }
        // Fifty copies of the shared silent frame give the Song a real file path to open.
        val mp3 = storage.newFile("song.mp3").apply { repeat(50) { appendBytes(SeekTest.silenceFrame) } }
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme has to be set before setup() inflates any views, because AppCompat widgets
        // need an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme)
        val host = controller.setup().get()
        // The Song's 90000L duration matches the shadow duration, so the dialog and the player
        // agree on length.
        SongActions.performAction(host, R.id.action_preview, arrayListOf(Song(1, "song", 0, 0, 90000L, mp3.path, 0L, 1, null, 0, null, null)))
        // One second of main-looper time lets the dialog fragment be added and the player prepared
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val preview = host.supportFragmentManager.findFragmentByTag("") as PreviewPlayerFragment
        val bar = preview.requireView().findViewById<SeekBar>(R.id.seekbar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("1:30", preview.requireView().findViewById<TextView>(R.id.txtendtime).text.toString())

        // A quick drag from the middle to 70 %, let go at once: playback goes on from where the bar was let go.
        val t = SystemClock.uptimeMillis()
        // Maps a fraction of the bar's track to an x pixel inside the padding, e.g. width 500 with
        // 20 px padding on each side puts 0.7 at 20 + 0.7 × 460 = 342.
        val x = { f: Float -> bar.paddingLeft + f * (bar.width - bar.paddingLeft - bar.paddingRight) }
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0.5f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_UP to 0.7f))
            // All three events share t as down and event time, so the drag takes no time at all
            // and the release comes straight after the move.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x(f), bar.height / 2f, 0))
        // 300 ms of looper time lets the seek and the next elapsed-label update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val elapsed = preview.requireView().findViewById<TextView>(R.id.txt_starttime).text.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // The label is parsed as m:ss into seconds, and the assertion reads progress as parts of
        // 1000 of the 90 s track: progress 700 gives 63 s, and the 1.0 tolerance accepts 62 to 64.
        assertEquals(90.0 * bar.progress / 1000, elapsed.toDouble(), 1.0)

        // A focus loss that the system sent before the dialog closed arrives after its player is released.
        val focus = shadowOf(host.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        preview.dismiss()
        // Idling after dismiss lets the dialog's teardown, and so the player's release, finish
        // before the stale focus change is delivered; the test passes if that call does not throw.
        shadowOf(Looper.getMainLooper()).idle()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        controller.pause().stop().destroy()
    }
}
