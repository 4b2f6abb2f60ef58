/*
 * Runs the Lock and Unlock item actions end to end. MediaUtils.handleItemAction turns the menu id
 * and paths into an intent, and LockActivity is started with it. The helper then clicks the
 * positive button of its confirm dialog and polls until the activity finishes, and only then are
 * the files checked. Locked files are traced through the "locks" preferences, which map each
 * hidden path to the original one.
 */
package vqp.cod.live.video.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.filebrowser.FileUtils
import app.util.MediaUtils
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import vqp.cod.live.R

/** The video menu's Lock moves the videos into the hidden marker folder; Unlock on a locked one puts it back. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LockActivityTest {

    @get:Rule
    val storage = TemporaryFolder()

    @Test
    fun lockHidesTheChosenVideosAndUnlockRestoresThem() {
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        // FileUtils reads the storage root once, so the test keeps to that root
        val root = File(FileUtils.externalDirectory)
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        // Each clip's content is its own relative path, so a moved file can be matched to its clip
        // by reading it.
        val clips = listOf("Movies/clip.mp4", "Camera/trip.mp4").map { File(root, it).apply { parentFile!!.mkdirs(); writeText(it) } }

        confirm(R.id.action_lock, clips.map { it.path }, 679)
        val locks = RuntimeEnvironment.getApplication().getSharedPreferences("locks", Context.MODE_PRIVATE).all
        // Each clip must be the value of exactly one lock entry, and that entry's key is where the
        // clip now lives.
        val hidden = clips.map { clip -> File(locks.entries.single { it.value == clip.path }.key) }
        for ((clip, locked) in clips.zip(hidden)) {
            assertFalse(clip.exists())
            // The hidden file sits in a subfolder of the marker folder, so its grandparent is
            // FileUtils.markerFilePath.
            assertEquals(FileUtils.markerFilePath, locked.parentFile!!.parent)
            assertEquals(clip.name, FileUtils.decodeBase64Url(locked.name.removeSuffix(".@__@")))
            assertEquals("${clip.parentFile!!.name}/${clip.name}", locked.readText())
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(clips.map { it.path }))

        // Unlocking only the first hidden file restores Movies/clip.mp4 with its content, while
        // the second clip stays locked and absent.
        confirm(R.id.action_unlock, listOf(hidden[0].path), 0)
        assertEquals("Movies/clip.mp4", clips[0].readText())
        assertFalse(hidden[0].exists() || clips[1].exists())
    }

    /** Runs the menu action, confirms LockActivity's dialog and waits until the activity finishes. */
    private fun confirm(action: Int, paths: List<String>, operation: Int) {
        // A bare Activity serves as the caller, and the action's intent is read back from the
        // activities it started.
        val library = Robolectric.buildActivity(Activity::class.java).setup().get()
        MediaUtils.handleItemAction(library, action, 0, ArrayList(paths))
        val intent = shadowOf(library).nextStartedActivity
        // The default of -1 makes a missing operation extra fail; the test expects 679 for lock
        // and 0 for unlock.
        assertEquals(operation, intent.getIntExtra("oprtn", -1))
        val controller = Robolectric.buildActivity(LockActivity::class.java, intent).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls for up to 10 s. Each sleep gives work off the main thread wall-clock time, and
        // each idleFor runs the main looper's posts and advances its clock.
        val deadline = System.currentTimeMillis() + 10_000
        while (!controller.get().isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(controller.get().isFinishing)
        // Destroying this activity lets the next call build a fresh one.
        controller.pause().stop().destroy()
    }
}
