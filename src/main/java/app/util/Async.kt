/*
 * Thread helpers behind Helpers. A cached pool runs background work, and a Handler on the main
 * Looper brings results back to the UI thread; both are process-wide singletons.
 */
package app.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

private val mainHandler = Handler(Looper.getMainLooper())

/**
 * A cached pool reuses idle threads and adds new ones without limit, so tasks may run concurrently
 * and in any order.
 */
private val background = Executors.newCachedThreadPool()

/** Runs [block] on a worker thread. */
fun runInBackground(block: () -> Unit) {
    background.execute(block)
}

/** Runs [block] on the main thread: at once when already there, else posted. */
fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

/** Runs [block] on the main thread after [ms] milliseconds. */
fun delayed(ms: Long, block: () -> Unit) {
    mainHandler.postDelayed(block, ms)
}
