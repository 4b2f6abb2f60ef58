/*
 * Exercises PlaylistLoader and the add, create, delete and rename playlist dialogs against
 * MediaStoreProvider, registered as "media". setUp writes two silent MP3s under the temporary
 * storage root, builds a themed activity, reads the indexed songs back in title order and
 * registers the test on the default EventBus, so every posted String is recorded. Helpers show a
 * dialog with its arguments and idle the looper, read a playlist's member ids in play order, and
 * list playlist names. Each test checks both the provider's rows and the recorded events, and
 * tearDown unregisters.
 */
package app.dialog

import android.app.Application
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.core.base.audio.cutter.SeekTest
import app.filebrowser.PlaylistLoader
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song
import host.media.MediaStoreProvider
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import vqp.cod.live.R

/** The music playlist dialogs and the playlist loader behind them, over the media provider stand-in. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistDialogsTest {

    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var activity: AppCompatActivity
    private val events = ArrayList<String>()
    private lateinit var songs: ArrayList<Song>

    /**
     * EventBus hands any posted String to this method, which keeps the events in the order they
     * arrive.
     */
    @Subscribe
    fun onEvent(event: String) {
        events.add(event)
    }

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Two files, a and b, are the only songs the provider will list.
        for (name in listOf("a", "b")) {
            val f = File(storage.root, "Music/$name.mp3").apply { parentFile!!.mkdirs() }
            repeat(50) { f.appendBytes(SeekTest.silenceFrame) }
        }
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        activity = controller.setup().get()
        songs = ArrayList()
        // Sorting by title fixes the list order; only id, title and path are filled into each
        // Song.
        activity.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id", "title", "_data"), null, null, "title")!!.use {
            while (it.moveToNext()) songs.add(Song(it.getInt(0), it.getString(1), 0, 0, 0L, it.getString(2), 0L, 0, null, 0, null, null))
        }
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // The default EventBus is process-wide, so the test must unregister or it would keep
        // receiving events after it ends.
        EventBus.getDefault().unregister(this)
    }

    private fun show(dialog: DialogFragment, args: Bundle): AlertDialog {
        dialog.arguments = args
        // Idling runs the fragment transaction and creates the dialog; before that, dialog.dialog
        // would still be null.
        dialog.show(activity.supportFragmentManager, "dialog")
        shadowOf(Looper.getMainLooper()).idle()
        return dialog.dialog as AlertDialog
    }

    /**
     * Reads the audio ids of a playlist's members ordered by play_order; generateSequence stops at
     * the first null, when the cursor runs out.
     */
    private fun members(id: Int): List<Long> =
        activity.contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id.toLong()),
            arrayOf("audio_id"), null, null, "play_order")!!.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }

    /**
     * Column 1 of the playlist cursor holds the name.
     */
    private fun names(): List<String> = PlaylistLoader.queryPlaylists(activity, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
    }

    @Test
    fun addToPlaylistAppendsOnlySongsNotYetInIt() {
        val id = PlaylistLoader.createPlaylist(activity, "Mix")
        PlaylistLoader.addToPlaylist(activity, arrayListOf(songs[1]), id, false)
        // songs[1] is already in the playlist, so the second call appends only songs[0].
        PlaylistLoader.addToPlaylist(activity, songs, id, false)
        assertEquals(listOf(songs[1].id.toLong(), songs[0].id.toLong()), members(id))
        // createPlaylist and each add call post one event, three in all.
        assertEquals(listOf("plylstcgd", "plylstcgd", "plylstcgd"), events)
    }

    @Test
    fun pickingAPlaylistInTheAddDialogAddsTheSongs() {
        val id = PlaylistLoader.createPlaylist(activity, "Road")
        val alert = show(AddToPlaylistDialog(), Bundle().apply { putParcelableArrayList("songs", songs) })
        // Row 0 creates a new playlist; row 1 is "Road".
        assertEquals(2, alert.listView.adapter.count)
        // Position 1 with id 1 is the first existing playlist row.
        alert.listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(songs.map { it.id.toLong() }, members(id))
    }

    @Test
    fun theCreateDialogMakesANewPlaylistWithTheSongsButNoSecondOfTheSameName() {
        fun create(name: String) {
            val alert = show(CreatePlaylistDialog(), Bundle().apply { putParcelableArrayList("songs", songs) })
            (alert.findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as android.widget.EditText).setText(name)
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        create(" Party ")
        // The first name is stored trimmed, so the second call finds the same name and makes no
        // new playlist.
        create("Party")
        assertEquals(listOf("Party"), names())
        // The only playlist is the first row, and its id is column 0.
        val id = PlaylistLoader.queryPlaylists(activity, null, null)!!.use { it.moveToFirst(); it.getInt(0) }
        assertEquals(songs.map { it.id.toLong() }, members(id))
    }

    @Test
    fun deleteAndRenameDialogsChangeThePlaylists() {
        val keep = PlaylistLoader.createPlaylist(activity, "Keep")
        val gone = PlaylistLoader.createPlaylist(activity, "Gone")
        // Clearing drops the two createPlaylist events, so only the dialogs' events are counted.
        events.clear()
        show(PlaylistDeleteDialog(), Bundle().apply { putParcelableArrayList("playlists", arrayListOf(Playlist(gone, "Gone"))) })
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Keep"), names())

        // The rename dialog takes the id as a Long and fills its field with the current name.
        val rename = show(RenamePlaylistDialog(), Bundle().apply { putLong("playlist_id", keep.toLong()) })
        val field = rename.findViewById<android.widget.EditText>(R.id.playlist_name)!!
        assertEquals("Keep", field.text.toString())
        // The surrounding spaces are trimmed when the name is saved.
        field.setText("  Kept  ")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Kept"), names())
        // One event from the delete and one from the rename.
        assertEquals(listOf("plylstcgd", "plylstcgd"), events)
    }
}
