/*
 * Drives the ringtone cutter from end to end under Robolectric. A temporary external storage gets
 * an MP3 built from repeated silent frames, a plain host activity fires the song menu's ringtone
 * action, and the editor is built from the intent that action started. Each test waits with until,
 * which steps the paused main looper and sleeps so the editor's background reading and saving can
 * finish. The first test drags the start marker, saves through the name dialog, and checks the
 * written file and the list of cut files. The second checks fling clamping, the zoom after a turn,
 * and that closing releases the player.
 */
package vqp.cod.live.audio.cutter

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.audio.cutter.AudioFileAdapter
import app.audio.cutter.MusicTrimmedFragment
import app.audio.cutter.SoundFile
import app.core.base.audio.cutter.SeekTest
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaScannerConnection
import vqp.cod.live.R

/** The song menu's "make ringtone": the cutter reads the MP3's frames and saves the selection as a new file. */
@RunWith(RobolectricTestRunner::class)
class AudioEditorActivityTest {

    /**
     * A fresh folder per test becomes the external storage root, so files from one test never
     * reach another.
     */
    @get:Rule
    val storage = TemporaryFolder()

    /** Runs the main looper's clock on until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Up to 300 rounds, which is 30 s of looper time, before giving up.
        repeat(300) {
            // Moves the main looper's clock 100 ms on and runs every task due by then, delayed
            // posts included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // A short real sleep gives background threads, such as the one reading frames or
            // writing the cut, time to post their results.
            Thread.sleep(10)
        }
        // Reached only when done never held in all 300 rounds.
        throw AssertionError("never happened")
    }

    /** The song menu's "make ringtone" on "My Song!", 2000 silent frames of 1152 samples at 44100 Hz (about 52 s), once the cutter has read them. */
    private fun open(): ActivityController<AudioEditorActivity> {
        // Both the generated MP3 and the cutter's output end up under this folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        // Every shadow MediaPlayer reports a 52000 ms duration and prepares with no delay, which
        // matches the frames: 2000 × 1152 / 44100 ≈ 52.2 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(52000, 0) }
        val mp3 = File(storage.root, "Music/song.mp3").apply { parentFile!!.mkdirs() }
        // Whole frames written back to back give a file whose frames the reader can count exactly.
        repeat(2000) { mp3.appendBytes(SeekTest.silenceFrame) }
        // The action needs a running activity to start the editor from, and its started intent is
        // read back below.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both media read permissions are granted on the host's application before the action
        // runs.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)

        // The 52000 ms duration agrees with the media info above, and the path points at the
        // generated MP3.
        val song = Song(1, "My Song!", 0, 0, 52000L, mp3.path, 0L, 1, null, 0, null, null)
        SongActions.performAction(host, R.id.action_make_ringtone, arrayListOf(song))
        // The editor is built from the very intent the action started, so it sees exactly the
        // extras the song menu put in.
        val controller = Robolectric.buildActivity(AudioEditorActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // maxPosition stays 0 until the frames are read and the graph has its width, so this wait
        // marks the editor as ready.
        until { controller.get().maxPosition > 0 }
        return controller
    }

    @Test
    fun cutsTheSelectedRangeIntoANewListedFile() {
        val controller = open()
        val editor = controller.get()
        assertEquals(2000, editor.soundFile!!.numFrames)
        // The end marker starts 15 s in: 15 × 44100 / 1152 ≈ 574.2, which is pixel 574 at this
        // zoom.
        assertEquals(editor.findViewById<EditorGraph>(R.id.graphview).secondsToPixels(15.0), editor.endPosition)

        // The start marker is dragged 100 pixels on: at this zoom a pixel is a frame.
        val marker = editor.findViewById<MarkerGripView>(R.id.startmarker)
        val t = SystemClock.uptimeMillis()
        // 100 pixels over 500 ms is slow enough to count as a drag rather than a fling, so the
        // marker stops where the finger lifts.
        for ((action, x, time) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, t), Triple(MotionEvent.ACTION_MOVE, 110f, t + 500),
                Triple(MotionEvent.ACTION_UP, 110f, t + 1000)))
            marker.dispatchTouchEvent(MotionEvent.obtain(t, time, action, x, 20f, 0))
        // The start moved from 0 to 100.
        assertEquals(100, editor.startPosition)

        editor.findViewById<View>(R.id.btn_save).performClick()
        // The save button opens the naming dialog, which is the latest dialog shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.filename)!!
        // The suggested name is the song's title, a space, then the ringtone string.
        assertEquals("My Song! " + editor.getString(R.string.ringtone), name.text.toString())
        // Confirming starts the save in the background.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Saved under the letters and digits of the name: frames 100 to 574 (15 s), 104 bytes each.
        val out = File(AudioEditorActivity.outputDir, "MySong" + editor.getString(R.string.ringtone) + ".mp3")
        // The media scanner is told about the path only once the file is written, so its arrival
        // there marks the save as done.
        until { out.path in ShadowMediaScannerConnection.getSavedPaths() }
        // 474 × 104 = 49296 bytes, so the copy holds whole frames and nothing else.
        assertEquals(474 * 104L, out.length())
        // Reading the output back with the same frame reader must find exactly 474 frames; the
        // listener returns true so reading runs to the end.
        assertEquals(474, SoundFile.create(out.path, object : SoundFile.ProgressListener {
            override fun onProgress(fraction: Double) = true
        })!!.numFrames)
        // The list of cut files opens and shows it.
        until { (editor.supportFragmentManager.findFragmentByTag("TRIMMEDFRAG") as MusicTrimmedFragment?)?.view != null }
        // The fragment's root view is the list itself.
        val list = editor.supportFragmentManager.findFragmentByTag("TRIMMEDFRAG")!!.view as RecyclerView
        // The adapter fills in after the view exists, so the test waits for at least one row.
        until { list.adapter!!.itemCount > 0 }
        assertTrue(out.path in (list.adapter as AudioFileAdapter).files)
        // Runs the editor through its closing steps so nothing keeps running into the next test.
        controller.pause().stop().destroy()
    }

    @Test
    fun markersStayInTheFileTheZoomsLimitOutlastsATurnAndClosingReleasesThePlayer() {
        val controller = open()
        val editor = controller.get()
        // A quick swipe of the start marker to the left flings it on past the file's start: it stops at 0.
        val marker = editor.findViewById<MarkerGripView>(R.id.startmarker)
        val t = SystemClock.uptimeMillis()
        // The start begins at 0, so 100 pixels to the left in 20 ms is a fling whose momentum
        // would carry it before the file's start.
        for ((action, x, time) in listOf(Triple(MotionEvent.ACTION_DOWN, 300f, t), Triple(MotionEvent.ACTION_MOVE, 250f, t + 10),
                Triple(MotionEvent.ACTION_UP, 200f, t + 20)))
            marker.dispatchTouchEvent(MotionEvent.obtain(t, time, action, x, 20f, 0))
        // The position is clamped to the file's start and never goes negative.
        assertEquals(0, editor.startPosition)

        // Zoomed in, then turned: once the zoom is back, clamping uses that zoom's width of the file.
        editor.findViewById<View>(R.id.btn_zoom_in).performClick()
        // The level reached by one zoom-in is kept so the wait below knows when it is back.
        val zoom = editor.findViewById<EditorGraph>(R.id.graphview).zoomLevel
        // Only the orientation changes; every other setting is copied from the current
        // configuration.
        controller.configurationChange(Configuration(editor.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The zoom comes back some time after the turn, so the looper is stepped until the graph
        // reports the same level.
        until { editor.findViewById<EditorGraph>(R.id.graphview).zoomLevel == zoom }
        // The editor's limit must equal the graph's width at that zoom, so a marker can't be
        // placed past the file's end.
        assertEquals(editor.findViewById<EditorGraph>(R.id.graphview).maxPosition(), editor.maxPosition)

        // The player is created some time after opening, so the test waits for it.
        until { editor.mediaPlayer != null }
        val player = editor.mediaPlayer!!
        // Closing runs pause, stop and destroy in that order.
        controller.pause().stop().destroy()
        // END is the state a MediaPlayer enters after release, so closing gave the player back.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
