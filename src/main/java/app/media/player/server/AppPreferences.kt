/*
 * Starts one shared web server on first use, points it at the file to stream, and returns the
 * address a receiving device fetches.
 */
package app.media.player.server

import android.net.Uri
import app.media.player.server.http.WebServer
import java.io.File

/**
 * Holds the web server that serves media to a Cast device while one runs.
 */
class AppPreferences {
    companion object {
        @JvmField
        var server: WebServer? = null
    }

    /**
     * Serves file from this device's address host, starting the web server the first time, and
     * returns the file's http address there.
     */
    fun serve(host: String, file: File): String {
        // Port 0 lets the system pick a free port, which listeningPort reads back; later calls
        // reuse the same server.
        val webServer = server ?: WebServer(host, 0).also { it.start(); server = it }
        // Only the latest file is reachable, because each call replaces the one before.
        webServer.file = file
        // For "my song.mp3" the path is /my%20song.mp3.
        return "http://$host:${webServer.listeningPort}/${Uri.encode(file.name)}"
    }
}
