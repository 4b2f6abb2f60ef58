/*
 * Stand-in for the app's ffmpeg runner (its native library is not served): binds a screen to
 * CmdService and keeps each connection under the context it was bound with, so that the screen
 * can unbind it again (VideoEditorActivity.onDestroy).
 */
package com.cmd.runner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import com.admob.ads.CmdService

object ServiceUtils {

    @JvmField
    val connectionMap: MutableMap<Context, ServiceConnection> = HashMap()

    class ServiceToken(val wrappedContext: ContextWrapper)

    /** Returns null when the service cannot be bound. */
    @JvmStatic
    fun bindToService(context: Activity, conn: ServiceConnection): ServiceToken? {
        val wrapper = ContextWrapper(context)
        if (!wrapper.bindService(Intent(wrapper, CmdService::class.java), conn, Context.BIND_AUTO_CREATE)) return null
        connectionMap[wrapper] = conn
        return ServiceToken(wrapper)
    }
}
