package app.media.player.server

import app.media.player.server.http.WebServer

/**
 * Holds the web server that serves media to a Cast device while one runs.
 */
class AppPreferences {
    companion object {
        @JvmField
        var server: WebServer? = null
    }
}
