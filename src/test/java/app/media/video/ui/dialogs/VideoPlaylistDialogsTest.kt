/*
 * The test registers itself on the default EventBus and records every String event posted there.
 * It drives the new-playlist dialog through its name field and OK button, then calls the rename
 * and delete listeners directly. Each step is checked against the playlist DAO.
 */
package app.media.video.ui.dialogs

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.media.player.video.playlist.DeletePlaylistClickListener
import app.media.player.video.playlist.RenameClickListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

/** The video playlist dialogs: create, rename and delete through their listeners and the Room DAO. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class VideoPlaylistDialogsTest {

    private lateinit var activity: AppCompatActivity
    private val events = ArrayList<String>()

    /**
     * Receives each String posted on the default bus while this instance is registered.
     */
    @Subscribe
    fun onEvent(event: String) {
        events.add(event)
    }

    @Before
    fun setUp() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set on the not-yet-created activity so it applies before setup() creates
        // it.
        controller.get().setTheme(R.style.AppTheme)
        activity = controller.setup().get()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // The default bus outlives the test, so the registration is undone here.
        EventBus.getDefault().unregister(this)
    }

    /** Shows the new playlist dialog for paths and types name; returns whether OK could be pressed. */
    private fun create(name: String, paths: ArrayList<String>?): Boolean {
        PlaylistDialogs.showNewPlaylistDialog(activity, paths)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // OK starts disabled while the name field is empty.
        assertFalse(ok.isEnabled)
        dialog.findViewById<EditText>(R.id.playlist_name)!!.setText(name)
        // A name that keeps OK disabled, such as one already taken, returns false without
        // clicking.
        if (!ok.isEnabled) return false
        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    @Test
    fun playlistIsCreatedRenamedAndDeleted() {
        val dao = AppDatabase.getInstance(activity).playlistDao()
        assertTrue(create("Trip", arrayListOf("/v/b.mp4", "/v/a.mp4")))
        val trip = dao.getAllPlaylists().single { it.playlistName == "Trip" }
        // Videos keep the order they were given, b before a, rather than being sorted.
        assertEquals(listOf("/v/b.mp4", "/v/a.mp4"), dao.getPlaylistVideos(trip.id).map { it.videoPath })
        assertEquals(listOf("vidplayslschnged"), events)

        // a second playlist goes after the first; a taken name keeps OK off
        assertTrue(create("Music videos", null))
        // A later playlist gets a larger sortOrder than the earlier one.
        assertTrue(dao.getAllPlaylists().single { it.playlistName == "Music videos" }.sortOrder > trip.sortOrder)
        // A second "Trip" leaves OK disabled, so nothing is created and no event is posted.
        assertFalse(create("Trip", null))

        // The surrounding spaces are expected to be trimmed from the stored name.
        val field = EditText(activity).apply { setText(" Holiday ") }
        RenameClickListener(field, activity, trip.id).onClick(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("Holiday", dao.getPlaylistName(trip.id))

        DeletePlaylistClickListener(activity, trip.id).onClick(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(dao.getAllPlaylists().none { it.id == trip.id })
        // Deleting the playlist also removes its video rows.
        assertTrue(dao.getPlaylistVideos(trip.id).isEmpty())
        // Four events in all: two creations, one rename and one delete; the refused name posted
        // none.
        assertEquals(4, events.count { it == "vidplayslschnged" })
    }
}
