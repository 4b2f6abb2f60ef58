/*
 * Exercises the video menu's convert-to-audio path end to end. clip() writes a real 8 s clip by
 * running the ffmpeg program, which the host needs on its path, and registers the clip's length
 * with the retriever and player shadows. openEditor() binds CmdService by hand and then opens
 * VideoEditorActivity from the intent MediaUtils.handleItemAction produced. awaitJob() polls that
 * service until openPercentage reaches 100. openEditor must run first, because it sets the service
 * field that awaitJob and the assertions read. Tests then check the file written in
 * FileUtils.audioDirectory, the button text, dialogs and toasts.
 */
package vqp.cod.live.video.editor.activity

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import app.filebrowser.FileUtils
import app.util.MediaUtils
import com.admob.ads.CmdService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import vqp.cod.live.R

/** The video menu's "Convert to audio": the editor opens in audio mode and ffmpeg writes the audio. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class VideoEditorActivityTest {

    @get:Rule
    val storage = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: CmdService

    /** An 8 s clip under Movies, written by ffmpeg, whose duration the retriever and player give. */
    private fun clip(): File {
        // External storage points at the temp folder, so Movies/clip.mp4 lies under it.
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        val clip = File(storage.root, "Movies/clip.mp4").apply { parentFile!!.mkdirs() }
        // Two lavfi sources make the clip: an 8 s test pattern at 160x120 and 10 fps, and an 8 s
        // sine tone. They are encoded as mpeg4 video with aac audio, and -shortest ends the file
        // with the shorter input.
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=8:size=160x120:rate=10",
            "-f", "lavfi", "-i", "sine=duration=8", "-shortest", "-c:v", "mpeg4", "-c:a", "aac", clip.path).start()
        // The clip must exist before the editor opens, so a non-zero exit fails the test here.
        assertEquals(0, ffmpeg.waitFor())
        // The retriever shadow returns only registered metadata, so the 8000 ms duration is added
        // for this path.
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 0) }
        return clip
    }

    /** Opens the editor from the video menu's "Convert to audio", with CmdService bound as the system would. */
    private fun openEditor(clip: File): ActivityController<VideoEditorActivity> {
        // Storage permissions for both older and newer Android versions are granted so the
        // editor's checks pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_AUDIO,
            android.Manifest.permission.READ_MEDIA_VIDEO)
        service = Robolectric.buildService(CmdService::class.java).create().get()
        // Binding CmdService by component now returns this instance's binder, so the editor's jobs
        // run in the service the test polls.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CmdService::class.java), service.onBind(Intent()))

        val library = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MediaUtils.handleItemAction(library, R.id.action_to_audio, 0, arrayListOf(clip.path))
        val intent = shadowOf(library).nextStartedActivity
        // The to-audio action must ask for operation 680, while 0 is what a missing extra gives.
        assertEquals(680, intent.getIntExtra("oprtn", 0))
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup()
        // One second on the main looper lets the editor load the clip before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return editor
    }

    private fun awaitJob() {
        val deadline = System.currentTimeMillis() + 60_000
        // Polls for up to 60 s. Sleeps let the job work off the main thread, and idleFor runs its
        // posts, until openPercentage reaches 100.
        while (service.openPercentage != 100 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // A final idle flushes what the end of the job posted, so the views show the finished
        // state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun convertsAVideoToAnMp3FromTheVideoMenu() {
        val editor = openEditor(clip())
        val activity = editor.get()
        // MP3 is the format selected when the editor opens for audio.
        assertEquals("MP3", activity.findViewById<Spinner>(R.id.spinner_format).selectedItem)

        activity.findViewById<EditText>(R.id.filename).setText("tone")
        activity.findViewById<Button>(R.id.btn_xtrct).performClick()
        // The output is named from the filename field, with the selected format as its extension.
        val output = File(FileUtils.audioDirectory, "tone.MP3")
        awaitJob()
        assertTrue(output.length() > 0)
        // When the job ends, the save button's text turns to Play.
        assertEquals(activity.getString(R.string.play), activity.findViewById<Button>(R.id.btn_xtrct).text)
        editor.pause().stop().destroy()
    }

    @Test
    fun savesTheFormatPickedAndBackWhileSavingAsksFirst() {
        val editor = openEditor(clip())
        val activity = editor.get()
        // Position 1 of the format spinner is WAV, as the RIFF check below shows.
        activity.findViewById<Spinner>(R.id.spinner_format).setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.findViewById<EditText>(R.id.filename).setText("tone")
        activity.findViewById<Button>(R.id.btn_xtrct).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Back while the job runs asks to hide or cancel it; the screen stays
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
        awaitJob()
        // A WAV file opens with the RIFF header, so the first four characters show the chosen
        // format was written.
        assertEquals("RIFF", File(FileUtils.audioDirectory, "tone.WAV").readText().take(4))
        editor.pause().stop().destroy()
    }

    @Test
    fun aVideoRemovedBeforeSavingIsReported() {
        val clip = clip()
        val editor = openEditor(clip)
        val activity = editor.get()
        // The clip is deleted after the editor opened it but before the save button is clicked.
        clip.delete()
        activity.findViewById<Button>(R.id.btn_xtrct).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.filenotfound), ShadowToast.getTextOfLatestToast())
        // No job was handed to CmdService.
        assertFalse(service.isProcessing)
        editor.pause().stop().destroy()
    }
}
