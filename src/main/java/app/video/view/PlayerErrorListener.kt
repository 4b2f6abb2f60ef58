package app.video.view

import androidx.appcompat.app.AlertDialog
import tv.danmaku.ijk.media.player.IMediaPlayer
import vqp.cod.live.R

class PlayerErrorListener(val owner: VideoView) : IMediaPlayer.OnErrorListener {
    override fun onError(mp: IMediaPlayer?, framework_err: Int, impl_err: Int): Boolean {
        owner.currentState = VideoView.STATE_ERROR
        owner.targetState = VideoView.STATE_ERROR

        // only the first error is handled
        if (owner.errorCount > 0) return true
        // Any errorCount above 0 skips the handler and the dialog.
        owner.errorCount++
        // If an error handler has been supplied, use it and finish.
        if (owner.onErrorListener != null) {
            // A true result from the supplied handler skips the dialog.
            if (owner.onErrorListener!!.onError(owner.mediaPlayer, framework_err, impl_err)) {
                return true
            }
        }
        /* Otherwise, pop up an error dialog. */
        if (owner.windowToken != null) {
            owner.context!!.resources
            // Shown only while the view is attached to a window. Closing it reports completion to
            // onCompletionListener.
            val builder = AlertDialog.Builder(owner.context)
            builder.setMessage(R.string.unknown)
            builder.setPositiveButton(R.string.close) { _, _ ->
                owner.onCompletionListener?.onCompletion(owner.mediaPlayer)
            }
            builder.setCancelable(false)
            builder.show()
        }
        // Always reports the error as handled.
        return true
    }
}
