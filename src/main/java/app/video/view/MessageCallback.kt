package app.video.view

import android.os.Handler
import android.os.Message

/**
 * Callback of the view's main-thread handler. Only runnables are posted to it (the resume seek),
 * which run on their own, so no message is consumed here.
 */
class MessageCallback(val owner: VideoView) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean = false
}
