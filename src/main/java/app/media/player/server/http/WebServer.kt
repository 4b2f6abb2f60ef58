package app.media.player.server.http

import fi.iki.elonen.NanoHTTPD

/**
 * The embedded HTTP server (NanoHTTPD); MyApplication.onTerminate stops it.
 */
class WebServer(port: Int) : NanoHTTPD(port)
