/*
 * Starts the playback service under Robolectric and serves a temporary file through its
 * AppPreferences on the loopback address. It fetches the file over real HTTP and checks the
 * content type, the bytes and a 404 for another name. It also checks that ending the application
 * clears the server and closes its port.
 */
package app.media.player.server

import android.webkit.MimeTypeMap
import app.ui.AppTerminateCallback
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vqp.cod.live.MyApplication
import vqp.cod.live.audio.service.PlaybackService

@RunWith(RobolectricTestRunner::class)
class WebServerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** The music service's server gives a Cast device the song's bytes and type, 404 for anything else, until the app ends. */
    @Test
    fun servesTheCastSongUntilTheAppEnds() {
        val song = folder.newFile("My song.mp3").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The platform's MIME table, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg")
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        // Hands the service the app's AppPreferences; Cast itself does not start here.
        AppTerminateCallback().onReady()
        // serve returns the URL for the file; the loopback host keeps every request on this
        // machine.
        val address = controller.get().appPreferences.serve(InetAddress.getLoopbackAddress().hostAddress!!, song)

        val answer = URL(address).openConnection() as HttpURLConnection
        assertEquals("audio/mpeg", answer.contentType)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), answer.inputStream.readBytes())
        // Same server and folder, with only the last path segment replaced by a name that was
        // never served.
        assertEquals(404, (URL(address.substringBeforeLast('/') + "/other.mp3").openConnection() as HttpURLConnection).responseCode)

        MyApplication.getInstance().onTerminate()
        assertNull(AppPreferences.server)
        // After onTerminate the old address no longer answers, so even reading from it throws.
        assertThrows(IOException::class.java) { URL(address).readBytes() }
        controller.destroy()
    }
}
