/*
 * A Runnable that the decoding thread posts to the main handler to report a failure through
 * AudioEditorActivity.showError. Kind 0 carries a message string naming the file type, kind 1
 * carries the caught exception, and any other kind throws.
 */
package vqp.cod.live.audio.cutter

import vqp.cod.live.R

class ErrorToastRunnable(
    errorKind: Int,
    target: AudioEditorActivity,
    data: Any
) : Runnable {
    var activity: AudioEditorActivity? = null
    var kind: Int = 0
    var payload: Any? = null

    override fun run() {
        when (kind) {
            0 -> AudioEditorActivity.showError(activity!!, "UnsupportedExtension", payload as String?, Exception())
            1 -> {
                val message: String = activity!!.getResources().getString(R.string.failed)
                AudioEditorActivity.showError(activity!!, "ReadError", message, payload as Exception?)
            }

            else -> throw NullPointerException()
        }
    }

    init {
        kind = errorKind
        activity = target
        payload = data
    }
}
