/*
 * Each test builds the library with MusicListsTest.start on a temporary storage root and reaches a
 * list through the shared helpers. It taps or long-presses rows, then checks what appeared. The
 * checks cover row text, back-stack depth, the playback queue, selection marks, the ringtone
 * setting or the intent that was started.
 */
package app.playlist.details

import android.content.ContentUris
import android.content.DialogInterface
import android.media.RingtoneManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.audio.loader.SongLoader
import app.audio.settings.MusicPlayerRemote
import app.filebrowser.PlaylistLoader
import app.folder.options.OptionsBottomSheet
import app.ui.album.MusicListsTest.Companion.idle
import app.ui.album.MusicListsTest.Companion.list
import app.ui.album.MusicListsTest.Companion.row
import app.ui.album.MusicListsTest.Companion.rows
import app.ui.album.MusicListsTest.Companion.start
import app.ui.album.MusicListsTest.Companion.stop
import app.ui.album.MusicListsTest.Companion.tab
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import vqp.cod.live.R
import vqp.cod.live.audio.activity.SearchActivity
import vqp.cod.live.video.activity.VideoActivity

/** Playlists, album details and the video search, as MainActivity shows them (setup in MusicListsTest). */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class PlaylistListsTest {

    /**
     * Root under which start writes the tagged song files and which it sets as external storage.
     */
    @get:Rule
    val storage = TemporaryFolder()

    @After
    fun tearDown() {
        // Destroys the MainActivity that start created, so each test begins with a new one.
        stop()
    }

    @Test
    fun playlistRowOpensItsSongsWithABackStackEntryAndASongTapPlaysThem() {
        val main = start(storage.root)
        // Loads every song from the provider with no selection; the rows below show that index 2
        // is Gamma and index 0 is Alpha.
        val songs = SongLoader.songsFromCursor(SongLoader.makeSongCursor(main, null, null))
        // The playlist therefore holds Gamma before Alpha, an order the track list must keep.
        PlaylistLoader.addToPlaylist(main, listOf(songs[2], songs[0]), PlaylistLoader.createPlaylist(main, "Road"), false)
        val playlists = tab(main, 4)
        assertEquals(listOf("Favorites", "Road | 2 song"), rows(playlists))
        // rows leaves out rows of other view types, and rows shows only two entries, so adapter
        // position 2 is the second listed row, the new playlist.
        row(playlists, 2).performClick()
        idle()
        val tracks = list(main.supportFragmentManager.findFragmentByTag("frSub")!!)
        assertEquals(listOf("Gamma | Ben", "Alpha | Ann"), rows(tracks))
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        // Tapping the second track starts the playlist's queue at index 1.
        row(tracks, 1).performClick()
        val service = MusicPlayerRemote.playbackService!!
        idle { service.currentIndex == 1 }
        assertEquals(listOf("Gamma", "Alpha"), service.playingQueue.map { it.title })
        // a selected row dragged below the other stays the selected one
        row(tracks, 0).performLongClick()
        val adapter = tracks.adapter as PlaylistSongsAdapter
        // Moves the selected song from position 0 to 1; selectedPositions is mapped through songs,
        // so the check follows the song rather than the index.
        adapter.onItemMove(0, 1)
        assertEquals(listOf("Gamma"), adapter.selectedPositions.map { adapter.songs[it].title })
    }

    @Test
    fun albumSongsLongPressedInTurnAreSelectedTogether() {
        val main = start(storage.root)
        // Album tab; row 1 is the first album, whose songs list is headed "First".
        row(tab(main, 0), 1).performClick()
        idle()
        val songs = list(main.supportFragmentManager.findFragmentByTag("frSub")!!)
        // The second long press adds to the selection rather than replacing it, which the
        // assertion below checks.
        for (position in listOf(1, 2)) row(songs, position).performLongClick()
        idle()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(1, 2).map { row(songs, it).findViewById<View>(R.id.img_selection).visibility })
    }

    @Test
    fun albumCardOpensItsSongsAndASongsOverflowRunsTheTrackMenu() {
        val main = start(storage.root)
        row(tab(main, 0), 1).performClick()
        idle()
        val songs = list(main.supportFragmentManager.findFragmentByTag("frSub")!!)
        assertEquals(listOf("Alpha | Ann", "Beta | Ann"), rows(songs))
        // Row 0 of the album's songs is a header with the album title and a track count and length
        // summary.
        assertEquals(listOf("First", "2 Tracks  .  0:05"), listOf(R.id.txt_title, R.id.txt_subtitle).map { row(songs, 0).findViewById<TextView>(it).text })
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        // the track menu, whose choice SongActions runs on the song
        fun choose(option: String): List<String> {
            // The sheet shown before this tap, so the wait below accepts only a newly shown one.
            val shown = main.supportFragmentManager.findFragmentByTag("custom")
            // Row 2 is Beta, the album's second song, since row 0 is the header.
            row(songs, 2).findViewById<View>(R.id.img_menu).performClick()
            var sheet: OptionsBottomSheet? = null
            idle { sheet = main.supportFragmentManager.findFragmentByTag("custom") as OptionsBottomSheet?; sheet != shown && sheet?.view != null }
            // The options list is the first RecyclerView child of the sheet's view.
            val options = (sheet!!.requireView() as ViewGroup).children.first { it is RecyclerView } as RecyclerView
            val titles = options.children.map { it.findViewById<TextView>(R.id.bsheet_item_title).text.toString() }.toList()
            // Option rows are in the same order as titles, so a title's index picks its row.
            options.getChildAt(titles.indexOf(option)).performClick()
            idle()
            return titles
        }
        assertEquals(listOf("Play", "Play next", "Add to queue"), choose("Add to queue").take(3))
        idle { MusicPlayerRemote.playbackService!!.playingQueue.isNotEmpty() }
        // The queue held nothing before, so Add to queue leaves Beta alone in it.
        assertEquals(listOf("Beta"), MusicPlayerRemote.playbackService!!.playingQueue.map { it.title })
        // set as ringtone, once confirmed, makes the track the ringtone and leaves its library entry as it was
        choose("Set as ringtone")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Looks Beta up in the provider to compare its content URI and columns after the change.
        main.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id", "mime_type", "is_music"), "title=?", arrayOf("Beta"), null)!!.use {
            it.moveToFirst()
            // The default ringtone now points at Beta's content URI.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE))
            // mime_type and is_music still read as they did before the change.
            assertEquals(listOf("audio/mpeg", "1"), listOf(it.getString(1), it.getString(2)))
        }
    }

    @Test
    fun videoSearchRowPlaysThatVideo() {
        // Two zero-filled 64-byte files under Movies give the video search two names to match.
        for (name in listOf("a clip.mp4", "b clip.mp4")) File(storage.root, "Movies/$name").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64))
        val main = start(storage.root)
        main.findViewById<View>(R.id.action_videos).performClick()
        shadowOf(main).clickMenuItem(R.id.action_search)
        // SearchActivity is built from the intent MainActivity started, rather than being started
        // by the framework.
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        search.onQueryTextChange("clip")
        val results = list(search.supportFragmentManager.findFragmentByTag("searchfrag")!!)
        // Both names contain "clip" and are listed without their extension.
        assertEquals(listOf("a clip", "b clip"), rows(results))
        row(results, 1).performClick()
        val started = shadowOf(search).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        // Only the tapped video's path is passed, at position 0 of that one-item list.
        assertEquals(listOf(File(storage.root, "Movies/b clip.mp4").path), started.getStringArrayListExtra(VideoActivity.EXTRA_PATHS))
        assertEquals(0, started.getIntExtra(VideoActivity.EXTRA_POSITION, -1))
    }
}
