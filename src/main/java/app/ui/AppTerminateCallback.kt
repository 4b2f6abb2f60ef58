/*
 * Handles application lifecycle events: termination is forwarded to the application object, and
 * readiness wires the stored player state into Google Cast. onReady gives the player state the
 * application's preferences holder, registers its session listener with the Cast session manager,
 * and then binds the current session.
 */
package app.ui

import app.lifecycle.AppLifecycle
import app.media.player.server.AppPreferences
import app.media.cast.AppSettings
import app.media.cast.PlayerCallback
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import vqp.cod.live.MyApplication

class AppTerminateCallback : AppLifecycle.AppLifecycleListener {

    override fun onTerminate() {
        MyApplication.getInstance().onTerminate()
    }

    override fun onReady() {
        val playerState = AppSettings.playerState ?: return
        try {
            val myApp = MyApplication.getInstance()
            if (myApp.connections == null) myApp.connections = AppPreferences()
            playerState.appPreferences = myApp.connections
            val castContext = CastContext.getSharedInstance(playerState)
            playerState.sessionListener = PlayerCallback(playerState)
            playerState.sessionManager = CastContext.getSharedInstance(playerState).sessionManager
            playerState.sessionManager.addSessionManagerListener(playerState.sessionListener, CastSession::class.java)
            playerState.castSession = castContext.sessionManager.currentCastSession
            playerState.bind(playerState.castSession)
        } catch (ex: Exception) {
            // Any failure, including Cast initialisation, is only logged, and fields assigned
            // before the failure stay in place.
            ex.printStackTrace()
        }
    }
}
