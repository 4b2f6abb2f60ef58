/*
 * Runs RenameOperation and DeleteOperation through the runner from
 * PlayerHelpers.fileCommandRunner, over real files in a temporary Movies folder that
 * MediaStoreProvider, registered as "media", lists as videos. run hands the runner a FileTask
 * whose onFinished appends the success flag, then spins the main looper for up to five seconds
 * until a new result appears, so each call returns after its operation has reported. The test
 * checks the files on disk, the provider's DATA paths and the list of results.
 */
package app.files.runner

import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import app.files.operations.DeleteOperation
import app.files.operations.RenameOperation
import host.media.MediaStoreProvider
import java.io.File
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
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileCommandRunnerTest {

    @get:Rule
    val storage = TemporaryFolder()

    /**
     * Success flags in completion order, one per finished run.
     */
    private val results = ArrayList<Boolean>()

    private fun run(operation: app.files.operations.FileOperation) {
        val context = RuntimeEnvironment.getApplication()
        // The size before the call lets the wait notice a newly added result.
        val before = results.size
        c(context).execute(object : FileTask(context) {
            override fun onFinished(success: Boolean) { results.add(success) }
        }, operation)
        // The loop stops at the first new result or after five seconds, idling the main looper so
        // onFinished can be delivered.
        val deadline = System.currentTimeMillis() + 5000
        while (results.size == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun c(context: Application) = app.util.PlayerHelpers.fileCommandRunner(context)

    private fun videoPaths(): List<String> = RuntimeEnvironment.getApplication().contentResolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Rename then delete from the video menus: the file and its library row follow. */
    @Test
    fun renameAndDeleteReachFilesAndLibrary() {
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val dir = File(storage.root, "Movies").apply { mkdirs() }
        val clip = File(dir, "clip.mp4").apply { writeText("v") }
        File(dir, "other.mp4").writeText("w")
        // Both files written above are listed, before any operation runs.
        assertEquals(2, videoPaths().size)

        run(RenameOperation(clip, "holiday.mp4"))
        assertTrue(File(dir, "holiday.mp4").exists())
        assertTrue(File(dir, "holiday.mp4").absolutePath in videoPaths())

        val files = listOf(File(dir, "holiday.mp4"), File(dir, "other.mp4"))
        // Both listed files are deleted, not only the first argument.
        run(DeleteOperation(files[0], files))
        // The rename and the delete each reported success.
        assertEquals(listOf(true, true), results)
        assertFalse(File(dir, "other.mp4").exists())
        assertEquals(emptyList<String>(), videoPaths())

        results.clear()
        // clip no longer exists after the first rename, so this rename reports false.
        run(RenameOperation(clip, "again.mp4"))
        assertEquals(listOf(false), results)
    }
}
