/*
 * Writes three tagged mp3 files under a temporary storage root and indexes them through
 * MediaStoreProvider. It then binds the playback service, starts MainActivity, and drives its
 * library tabs, folder browser, queue and search. The companion helpers are shared with other test
 * classes. idle pumps the main looper until a condition holds, tab shows a page and waits for its
 * list, rows reads the text of laid-out rows, and row finds a row by adapter position. start must
 * run before any helper, and stop ends the activity after each test.
 */
package app.ui.album

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.ActionMenuView
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.audio.fragment.LibraryFragment
import app.audio.settings.MusicPlayerRemote
import app.data.table.FolderEntry
import app.settings.LibraryPrefs
import host.media.MediaStoreProvider
import java.io.File
import java.time.Duration
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import vqp.cod.live.R
import vqp.cod.live.activity.MainActivity
import vqp.cod.live.audio.activity.SearchActivity
import vqp.cod.live.bindPlaybackService
import vqp.cod.live.db.AppDatabase

/** The music library's lists as MainActivity shows them, over tagged files that the media provider stand-in indexes. */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class MusicListsTest {

    /**
     * Temporary root that start makes external storage and fills with the song files.
     */
    @get:Rule
    val storage = TemporaryFolder()
    lateinit var main: MainActivity

    @Before
    fun setUp() { main = start(storage.root) }

    @After
    fun tearDown() {
        stop()
    }

    @Test
    fun libraryTabsListTheirRows() {
        // Expected rows for tabs 0 to 7 in order. For example, tab 1 lists two songs on one album
        // for the artist of both Music/First files, and one song for the artist of c.mp3.
        val expected = listOf(listOf("First | Ann", "Zed | Ben"), listOf("Ann | 2 song . 1 Album", "Ben | 1 song . 1 Album"),
            listOf("Alpha | Ann", "Beta | Ann", "Gamma | Ben"), listOf("Music"), listOf("Favorites"), listOf("Jazz | 2 song"),
            listOf("2001 | 2 song", "1999 | 1 song"), listOf("Abe | 1 song", "Cole | 2 song"))
        for ((i, rows) in expected.withIndex()) assertEquals(rows, rows(tab(main, i)))
    }

    @Test
    fun artistGenreYearAndComposerRowsOpenTheirSongsWithABackStackEntry() {
        val first = "[Alpha | Ann, Beta | Ann]"
        // Each triple is tab, adapter position and expected songs; tab 6 position 2 opens the year
        // 1999, whose only song is Gamma.
        for ((i, position, songs) in listOf(Triple(1, 1, first), Triple(5, 1, first), Triple(6, 2, "[Gamma | Ben]"), Triple(7, 1, "[Gamma | Ben]"))) {
            row(tab(main, i), position).performClick()
            idle()
            assertEquals("$i", songs, rows(list(main.supportFragmentManager.findFragmentByTag("frSub")!!)).toString())
            assertEquals(1, main.supportFragmentManager.backStackEntryCount)
            // Back pops the entry, so the next case starts from the tab lists again.
            main.onBackPressed()
            idle()
        }
    }

    @Test
    fun folderRowsOpenTheFolderAFileRowPlaysItAndBackGoesUp() {
        // Tab 3 starts at the storage root, whose only row is Music.
        val folders = tab(main, 3)
        for (folder in listOf("[First, Zed]", "[c.mp3]")) {
            // The last row is the folder to enter: Music at the root, then Zed inside Music.
            row(folders, folders.adapter!!.itemCount - 1).performClick()
            // A null type counts rows of every view type, here the folder's whole contents.
            idle { rows(folders, null).toString() == folder }
        }
        // Inside Zed, row 0 is c.mp3, whose title is Gamma.
        row(folders, 0).performClick()
        idle { MusicPlayerRemote.playbackService!!.playingQueue.map { it.title } == listOf("Gamma") }
        // Sends a Back key down and up to the decor view, as a hardware key press would arrive.
        val back = { for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) main.window.decorView.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK)) }
        // Two presses climb from Zed to Music, then to the root.
        for (folder in listOf("[First, Zed]", "[Music]")) {
            back()
            idle { rows(folders, null).toString() == folder }
        }
        // at the top folder Back is the activity's own: the second press exits
        back()
        assertFalse(main.isFinishing)
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun foldersSelectedTogetherPlayTheirSongsLeavingOutExcludedFolders() {
        val folders = tab(main, 3)
        row(folders, folders.adapter!!.itemCount - 1).performClick()
        idle { rows(folders, null).toString() == "[First, Zed]" }
        // First excluded (as its Exclude option stores it) while the list still shows it
        AppDatabase.getInstance(main).excludedDirDao().insertAll(FolderEntry(File(storage.root, "Music/First").path))
        // A long press starts selection on First, and a tap adds Zed.
        row(folders, 0).performLongClick()
        row(folders, 1).performClick()
        // The contextual action bar's menu view, found by its parent's type.
        val bar = main.window.decorView.allViews.filterIsInstance<ActionMenuView>().first { it.parent is ActionBarContextView }
        bar.menu.performIdentifierAction(R.id.action_play, 0)
        idle { MusicPlayerRemote.playbackService!!.playingQueue.isNotEmpty() }
        // First's two songs are left out as excluded, leaving only Gamma from Zed.
        assertEquals(listOf("Gamma"), MusicPlayerRemote.playbackService!!.playingQueue.map { it.title })
    }

    @Test
    fun albumGridSelectionAndSectionNamesSkipTheHeader() {
        val albums = tab(main, 0)
        val adapter = albums.adapter as AlbumAdapter
        // Positions 1 and 2 are the albums First and Zed, and their section names are their first
        // letters.
        assertEquals(listOf("F", "Z"), listOf(1, 2).map(adapter::getSectionName))
        row(albums, 2).performLongClick()
        idle()
        assertEquals(listOf(2), adapter.selectedPositions)
        (adapter.actionMode!!.menu.findItem(R.id.action_selectall).actionView as CheckBox).performClick()
        idle()
        // Select all gives positions 1 and 2, leaving the header at 0 out.
        assertEquals(listOf(1, 2), adapter.selectedPositions)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(1, 2).map { row(albums, it).findViewById<View>(R.id.img_selection).visibility })
    }

    @Test
    fun songTapQueuesTheListAndAQueueRowTapPlaysIt() {
        // Row 2 of the songs tab is Beta; tapping it queues all three songs and plays the second.
        row(tab(main, 2), 2).performClick()
        val service = MusicPlayerRemote.playbackService!!
        val queue = main.findViewById<RecyclerView>(R.id.recycler_view_queue)
        // Waits until the queue view has laid out all three rows.
        idle { queue.childCount == 3 }
        assertEquals(listOf("Alpha", "Beta", "Gamma"), service.playingQueue.map { it.title })
        assertEquals(listOf("Alpha | Ann", "Beta | Ann", "Gamma | Ben"), rows(queue))
        // the playing song's row is marked
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), (0..2).map { row(queue, it).findViewById<View>(R.id.img_new).visibility })
        row(queue, 0).performClick()
        idle { service.currentIndex == 0 }
    }

    @Test
    fun searchListsTheMatchingSongsAlbumsAndArtists() {
        // The search menu item starts SearchActivity; the shadow captures the intent instead of
        // launching it.
        shadowOf(main).clickMenuItem(R.id.action_search)
        val controller = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        controller.get().onQueryTextChange("e")
        // "e" matches Beta, the album Zed and the artist of Gamma; a null type keeps the section
        // header rows in the list.
        val expected = listOf("Songs", "Beta | Ann", "Album", "Zed | 1 song", "Artist", "Ben | 1 song . 1 Album")
        assertEquals(expected, rows(list(controller.get().supportFragmentManager.findFragmentByTag("searchfrag")!!), null))
        // a rotation keeps the results, and one Back leaves the screen
        val search = controller.recreate().get()
        assertEquals(expected, rows(list(search.supportFragmentManager.findFragmentByTag("searchfrag")!!), null))
        search.onBackPressed()
        assertTrue(search.isFinishing)
    }

    companion object {
        /** Runs the main looper (and its clock) until [done] holds. */
        fun idle(done: () -> Boolean = { true }) {
            // Up to 300 rounds of 50 ms looper time and a 10 ms real sleep: 15 s of looper time
            // and at least 3 s of real time before the timeout.
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (done()) return
                // The sleep gives work on other threads real time to finish.
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }

        private fun mp3(root: File, path: String, vararg tags: Pair<FieldKey, String>) {
            // A fixed 417-byte frame, with its first four bytes set and the rest zero, is written
            // 100 times to give AudioFileIO an mp3 body to tag.
            val frame = ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112; this[3] = 0x64 }
            val file = File(root, path).apply { parentFile!!.mkdirs() }
            file.outputStream().use { out -> repeat(100) { out.write(frame) } }
            val audio = AudioFileIO.read(file)
            // tagOrCreateAndSetDefault adds a tag when the file has none, and commit writes the
            // fields into the file.
            for ((key, value) in tags) audio.tagOrCreateAndSetDefault.setField(key, value)
            audio.commit()
        }

        /** The host's part (storage, media provider, the music service's binding), then MainActivity on the music tabs. */
        fun start(root: File): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            ShadowEnvironment.setExternalStorageDirectory(root.toPath())
            // Two songs in Music/First share artist, album, year, genre and composer, and differ
            // in title and track.
            for ((path, title, track) in listOf(Triple("First/a", "Alpha", "1"), Triple("First/b", "Beta", "2")))
                mp3(root, "Music/$path.mp3", FieldKey.TITLE to title, FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "First",
                    FieldKey.TRACK to track, FieldKey.YEAR to "2001", FieldKey.GENRE to "Jazz", FieldKey.COMPOSER to "Cole")
            // The third song, in Music/Zed, has its own artist, album, year and composer, and no
            // genre or track.
            mp3(root, "Music/Zed/c.mp3", FieldKey.TITLE to "Gamma", FieldKey.ARTIST to "Ben", FieldKey.ALBUM to "Zed",
                FieldKey.YEAR to "1999", FieldKey.COMPOSER to "Abe")
            // Storage permissions are granted before MainActivity starts and reads the library.
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
            // Every source reports a 2000 ms duration with no preparation delay, so playback can
            // start on any file.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
            // Drops the shared LibraryPrefs instance so one from an earlier test is not reused.
            LibraryPrefs.instance = null
            bindPlaybackService(app)
            started = Robolectric.buildActivity(MainActivity::class.java).setup()
            idle { MusicPlayerRemote.playbackService != null }
            return started!!.get()
        }

        /**
         * Controller from the last start, used by stop; stop fails if start never ran.
         */
        private var started: ActivityController<MainActivity>? = null

        /** Ends MainActivity, which clears the app's static instances. */
        fun stop() {
            started!!.pause().stop().destroy()
        }

        /** Shows library tab [i] and gives its list once laid out. */
        fun tab(main: MainActivity, i: Int): RecyclerView {
            // Switching the ViewPager page makes that tab's fragment the resumed one.
            main.findViewById<ViewPager>(R.id.viewPager).currentItem = i
            val library = main.supportFragmentManager.fragments.first { it is LibraryFragment }
            var page: Fragment? = null
            // The first resumed child of LibraryFragment is taken as the shown page.
            idle { page = library.childFragmentManager.fragments.firstOrNull { it.isResumed }; page != null }
            return list(page!!)
        }

        fun list(fragment: Fragment): RecyclerView {
            val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
            // Waits until the adapter has items and at least one row is laid out.
            idle { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
            return list
        }

        /** Title and subtitle of each laid-out row of the list's item type (that of its last row). */
        fun rows(list: RecyclerView, type: Int? = list.adapter!!.getItemViewType(list.adapter!!.itemCount - 1)) =
            list.children.map(list::getChildViewHolder).filter { type == null || it.itemViewType == type }.map { holder ->
                listOf(R.id.txt_title, R.id.txt_reso).mapNotNull { holder.itemView.findViewById<TextView?>(it) }
                    .filter { it.isShown && it.text.isNotEmpty() }.joinToString(" | ") { it.text }
            }.toList()

        /**
         * Fails if that position is not laid out.
         */
        fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
