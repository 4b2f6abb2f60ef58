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
        // Nothing to wire when no player state exists.
        val playerState = AppSettings.playerState ?: return
        // Any Cast setup failure is only logged, so startup goes on without casting.
        try {
            val myApp = MyApplication.getInstance()
            // Created on first use and then shared through the application.
            if (myApp.connections == null) myApp.connections = AppPreferences()
            playerState.appPreferences = myApp.connections
            val cb = CastContext.getSharedInstance(playerState)
            playerState.listener = PlayerCallback(playerState)
            playerState.client = CastContext.getSharedInstance(playerState).sessionManager
            playerState.client.addSessionManagerListener(playerState.listener, CastSession::class.java)
            playerState.connectionResult = cb.sessionManager.currentCastSession
            // currentCastSession is null when nothing is casting, and that null is passed on as
            // is.
            playerState.bind(playerState.connectionResult)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
