/*
 * Logs debug messages tagged with the given object's simple class name, or "null" when no object
 * is given.
 */
package app.util

import android.util.Log

/**
 * Debug log tagged with the caller's class name.
 */
object Logger {
    @JvmStatic
    fun debug(tag: Any?, msg: String) {
        Log.d(if (tag == null) "null" else tag.javaClass.simpleName, msg)
    }
}

fun Any.logDebug(msg: String) = Logger.debug(this, msg)
