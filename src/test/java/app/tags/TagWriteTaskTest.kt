/*
 * Runs TagWriteTask as the block of a coroutine in TagEditState's viewModelScope on
 * Dispatchers.IO. Meanwhile the test thread pumps the main looper until a sign of completion
 * appears. For a valid mp3 that sign is the path recorded by the media scanner, after which
 * jaudiotagger reads the file back. For a text file it is the job's completion, after which
 * nothing may be scanned and the status must stay null.
 */
package app.tags

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import app.core.base.audio.cutter.SeekTest
import app.filebrowser.model.Song
import java.io.File
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Saving in the tag editor: the task launched as the coroutine's block writes tags and artwork. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class TagWriteTaskTest {

    @get:Rule
    val dir = TemporaryFolder()

    @Test
    fun theLaunchedTaskWritesTagsAndArtworkThatJaudiotaggerReadsBack() {
        val mp3 = File(dir.root, "song.mp3")
        // Forty silence frames from SeekTest make an mp3 that AudioFileIO reads back below.
        repeat(40) { mp3.appendBytes(SeekTest.silenceFrame) }
        // The smallest PNG header is enough for the artwork's image type.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) + ByteArray(32)
        val cover = dir.newFile("cover.png").apply { writeBytes(png) }
        val state = TagEditState()
        // The task is expected to embed this file as the song's artwork.
        state.artworkFile = cover
        // The Song's path is the mp3 just written.
        val song = Song(1, "song", 0, 0, 0L, mp3.path, 0L, 7, null, 0, null, null)
        val tags = EnumMap<FieldKey, String>(FieldKey::class.java)
        tags[FieldKey.TITLE] = "New title"
        tags[FieldKey.ARTIST] = "Someone"
        tags[FieldKey.YEAR] = "2020"

        // As TagEditClickListener launches it.
        state.viewModelScope.launch(context = Dispatchers.IO, block = TagWriteTask(state, song, tags, RuntimeEnvironment.getApplication()))
        // The last step asks the media scanner to rescan the file (Robolectric's scanner only records it).
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (mp3.path in ShadowMediaScannerConnection.getSavedPaths()) break
            Thread.sleep(20)
        }

        // Exactly one path was scanned, the song's.
        assertEquals(setOf(mp3.path), ShadowMediaScannerConnection.getSavedPaths())
        val tag = AudioFileIO.read(mp3).tag
        assertEquals("New title", tag.getFirst(FieldKey.TITLE))
        assertEquals("Someone", tag.getFirst(FieldKey.ARTIST))
        assertEquals("2020", tag.getFirst(FieldKey.YEAR))
        // The embedded artwork bytes equal the PNG bytes written, padding included.
        assertArrayEquals(png, tag.firstArtwork.binaryData)
    }

    @Test
    fun aFileThatCannotBeReadIsNeitherRescannedNorReportedSaved() {
        // Plain text under a .txt name, which the task is expected to fail to tag.
        val notes = dir.newFile("notes.txt").apply { writeText("not audio") }
        val state = TagEditState()
        val song = Song(1, "notes", 0, 0, 0L, notes.path, 0L, 7, null, 0, null, null)
        val tags = EnumMap<FieldKey, String>(FieldKey::class.java)
        tags[FieldKey.TITLE] = "New title"

        // The job is kept so the loop can stop once it completes.
        val job = state.viewModelScope.launch(context = Dispatchers.IO, block = TagWriteTask(state, song, tags, RuntimeEnvironment.getApplication()))
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.isCompleted) break
            Thread.sleep(20)
        }
        // One more idle runs anything posted to the main looper as the job finished, before the
        // status is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(job.isCompleted)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty())
        assertNull(state.status.value)
    }
}
