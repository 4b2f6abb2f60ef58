/*
 * Builds an MP3 in a temporary Music folder and tags it with jaudiotagger. It then opens
 * TagEditActivity for the song through SongActions, as the song menu would. The test edits title
 * and artist, saves, and waits for the media scanner request for the file. It then checks the tags
 * on disk with jaudiotagger, and the song as SongActions lists it again. The album is left
 * untouched and must survive the save.
 */
package vqp.cod.live.audio.activity

import android.Manifest
import android.app.Activity
import android.os.Looper
import app.filebrowser.SongActions
import com.google.android.material.textfield.TextInputLayout
import host.media.MediaStoreProvider
import java.io.File
import java.time.Duration
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import vqp.cod.live.R
import vqp.cod.live.bindPlaybackService

/** The song menu's "Edit tags": the fields start from the song, and saving writes the file's tags, which the library then lists. */
@RunWith(RobolectricTestRunner::class)
class TagEditActivityTest {

    @get:Rule
    val storage = TemporaryFolder()

    @Test
    fun savedTitleAndArtistReachTheFileAndTheLibrary() {
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // 100 silent MPEG frames tagged with jaudiotagger.
        val frame = ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112; this[3] = 0x64 }
        val mp3 = File(storage.root, "Music/a.mp3").apply { parentFile!!.mkdirs() }
        // Writes the frame 100 times, 41,700 bytes in all.
        mp3.outputStream().use { out -> repeat(100) { out.write(frame) } }
        // tagOrCreateAndSetDefault adds a tag when the file has none; commit writes the tag to the
        // file.
        AudioFileIO.read(mp3).apply {
            tagOrCreateAndSetDefault.setField(FieldKey.TITLE, "Old")
            tagOrCreateAndSetDefault.setField(FieldKey.ALBUM, "First")
            commit()
        }
        // A plain activity acts as the caller for SongActions, and its started intents are
        // inspected below.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The media permissions are granted on the application, which all its activities share.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
        // The music service that each screen binds, as the device would run it.
        val service = bindPlaybackService(host)
        // The song as the library reads it by path from the provider; single() requires exactly
        // one match.
        val song = SongActions.getSongsByPaths(host, arrayOf(mp3.path)).single()

        SongActions.performAction(host, R.id.action_edit_tag, arrayListOf(song))
        // Builds TagEditActivity from the intent SongActions started, so its extras come from the
        // menu action.
        val controller = Robolectric.buildActivity(TagEditActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val editor = controller.get()
        // Returns the EditText inside a TextInputLayout; !! fails if the layout has none.
        fun field(id: Int) = editor.findViewById<TextInputLayout>(id).editText!!
        assertEquals("Old", field(R.id.edt_title).text.toString())
        assertEquals("First", field(R.id.edt_album).text.toString())
        // Only title and artist change; the album field is left as loaded.
        field(R.id.edt_title).setText("New title")
        field(R.id.edt_artist).setText("Someone")
        editor.findViewById<android.view.View>(R.id.fab_save).performClick()
        // The save ends by asking the media scanner to rescan the file.
        for (i in 0 until 300) {
            // Runs up to 300 rounds of 20 ms looper time plus a 20 ms sleep, and stops as soon as
            // the path is recorded.
            if (mp3.path in ShadowMediaScannerConnection.getSavedPaths()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }

        // Exactly this one path was handed to the scanner.
        assertEquals(setOf(mp3.path), ShadowMediaScannerConnection.getSavedPaths())
        val tag = AudioFileIO.read(mp3).tag
        assertEquals("New title", tag.getFirst(FieldKey.TITLE))
        assertEquals("Someone", tag.getFirst(FieldKey.ARTIST))
        // The unedited album is kept in the file.
        assertEquals("First", tag.getFirst(FieldKey.ALBUM))
        // Read again after the save, the library must report the new title and artist.
        val listed = SongActions.getSongsByPaths(host, arrayOf(mp3.path)).single()
        assertEquals("New title" to "Someone", listed.title to listed.artist)
        controller.pause().stop().destroy()
        service.destroy()
    }
}
