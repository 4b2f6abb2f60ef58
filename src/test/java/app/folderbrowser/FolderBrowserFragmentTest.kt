/*
 * Starts MainActivity through MusicListsTest's helpers over a temporary storage root holding two
 * videos in Movies, opens the video library's second pager page and finds the resumed
 * FolderBrowserFragment. Tapping the Movies folder lists its files, and tapping b.mp4 starts
 * VideoActivity with every path in the folder and position 1. The test then taps a row while
 * holding the media provider's monitor and stops the activity inside that block, so the folder
 * scan can only go on after the app has left; no activity may start afterwards.
 */
package app.folderbrowser

import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.ui.album.MusicListsTest.Companion.idle
import app.ui.album.MusicListsTest.Companion.list
import app.ui.album.MusicListsTest.Companion.row
import app.ui.album.MusicListsTest.Companion.rows
import app.ui.album.MusicListsTest.Companion.start
import app.ui.album.MusicListsTest.Companion.stop
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vqp.cod.live.R
import vqp.cod.live.video.activity.VideoActivity

/** The video library's folder browser, as MainActivity shows it (setup in MusicListsTest). */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class FolderBrowserFragmentTest {

    @get:Rule
    val storage = TemporaryFolder()

    @Test
    fun videoFileTapPlaysItsFolderFromThereAndLeavingBeforeTheScanEndsIsSafe() {
        // 64 zero bytes per file; the files only need to exist under Movies.
        val videos = listOf("a.mp4", "b.mp4").map { File(storage.root, "Movies/$it").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) } }
        val main = start(storage.root)
        main.findViewById<View>(R.id.action_videos).performClick()
        idle()
        // Page 1 of the pager holds the folder browser.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        var browser: FolderBrowserFragment? = null
        // The browser is a child fragment, so each top-level fragment's child manager is searched
        // for one that is resumed.
        idle { browser = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it is FolderBrowserFragment && it.isResumed } as FolderBrowserFragment?; browser != null }
        val folders = list(browser!!)
        // Opens the row whose text is Movies, wherever it sits in the list.
        row(folders, rows(folders, null).indexOf("Movies")).performClick()
        // Waits until the listing is exactly the folder's two files.
        idle { rows(folders, null) == listOf("a.mp4", "b.mp4") }
        row(folders, 1).performClick()
        idle { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        assertEquals(videos.map { it.path }, started.getStringArrayListExtra(VideoActivity.EXTRA_PATHS))
        // Position 1 is b.mp4, the tapped row, within the folder's paths.
        assertEquals(1, started.getIntExtra(VideoActivity.EXTRA_POSITION, -1))

        // tapped again, and the app is left while the media provider still holds the folder's videos back
        val provider = main.contentResolver.acquireContentProviderClient("media")!!.localContentProvider!!
        // A scan that synchronizes on this same provider object has to wait until the block ends,
        // and by then stop() has already run.
        synchronized(provider) {
            row(folders, 0).performClick()
            stop()
        }
        // Forty rounds of a 10 ms sleep and 50 ms of looper time let the held-back scan finish and
        // post its result.
        repeat(40) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Nothing may start once the app has been left.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
