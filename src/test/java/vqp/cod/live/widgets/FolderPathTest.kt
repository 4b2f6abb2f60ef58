/*
 * Tests folderPath's navigation. openDirectory enters a folder and keeps the scroll position of
 * the row it was opened from. navigateUp returns to the parent and reports that saved position
 * through the listener, and goBack refuses at the initial directory.
 */
package vqp.cod.live.widgets

import android.app.Application
import app.filebrowser.model.ScrollPosition
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class FolderPathTest {

    @get:Rule
    val storage = TemporaryFolder()

    @Test
    fun goingUpRestoresTheScrollOfTheFolderLeftAndStopsAtTheTop() {
        val root = storage.root
        val music = File(root, "Music").apply { mkdir() }
        val changes = ArrayList<Pair<File, ScrollPosition>>()
        val bar = folderPath(RuntimeEnvironment.getApplication(), null)
        bar.setInitialDirectory(root.absolutePath)
        bar.setCurrentDirectory(root.absolutePath)
        // Registered after the directories are set, so changes holds only the moves made below.
        bar.setOnDirectoryChangedListener { dir, pos -> changes.add(dir to pos) }

        // a folder row opened at list position 7, 30 px down
        bar.openDirectory(music, ScrollPosition(7, -30), true)
        // Going up from Music is allowed, but going back from root, the initial directory, is not.
        assertTrue(bar.navigateUp())
        assertFalse(bar.goBack())

        assertEquals(listOf(music, root), changes.map { it.first })
        // Entering a folder reports position 0, the top of its list.
        assertEquals(0, changes[0].second.position)
        // Going up hands back the 7 and -30 saved when Music was opened, so the list returns to
        // the row left.
        assertEquals(7, changes[1].second.position)
        assertEquals(-30, changes[1].second.offset)
        // a typed path that is no folder is refused
        assertFalse(bar.submitPath(File(root, "none").path))
    }
}
