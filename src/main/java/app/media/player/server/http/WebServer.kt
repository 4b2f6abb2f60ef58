/*
 * Answers each HTTP request with the one file currently set, streamed with its length and MIME
 * type, or with 404 otherwise.
 */
package app.media.player.server.http

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * The embedded HTTP server (NanoHTTPD); MyApplication.onTerminate stops it. It serves the file at
 * /its name, with its MIME type, and answers 404 to anything else.
 */
class WebServer(hostname: String, port: Int) : NanoHTTPD(hostname, port) {

    /** The song a Cast device is playing. */
    @Volatile
    var file: File? = null

    override fun serve(session: IHTTPSession): Response {
        // The field is read once into a local, so a file swapped in by AppPreferences.serve cannot
        // split the check from the response.
        val file = file
        if (file == null || session.uri != "/" + file.name) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
        // The extension is lowercased so that MP3 and mp3 match; the lookup yields null for an
        // extension the platform does not know.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        return newFixedLengthResponse(Response.Status.OK, mimeType, FileInputStream(file), file.length())
    }
}
