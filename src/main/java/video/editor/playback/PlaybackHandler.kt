/*
 * Handles two kinds of message for the video editor's handler. A progressMessage sets the play
 * button icon from the player's state; while playing, it replaces any pending playbackMessage with
 * an immediate one, and when paused it drops it. A playbackMessage updates progress and schedules
 * the next one while playback runs and the user is not dragging, so the updates keep running until
 * either stops. Every message returns true, marking it as handled.
 */
package video.editor.playback

import android.os.Handler
import android.os.Message
import androidx.appcompat.widget.AppCompatImageButton
import app.constants.ViewIds
import vqp.cod.live.R
import vqp.cod.live.video.editor.activity.VideoEditorActivity

/**
 * Updates the play button and schedules the progress updates of the video editor.
 */
class PlaybackHandler(private val activity: VideoEditorActivity) : Handler.Callback {

  override fun handleMessage(message: Message): Boolean {
    // Once the activity is finishing, messages are consumed without touching its views.
    if (activity.isFinishing) return true
    if (message.what == activity.progressMessage) {
      if (!activity.isFinishing) {
        if (activity.playerView != null) {
          activity.isPlaying = activity.playerView!!.isPlaying()
          try {
            activity.isPlaying = activity.playerView!!.isPlaying()
            if (activity.isPlaying) (activity.findCachedView(ViewIds.player_overlay_play) as AppCompatImageButton).setImageResource(
                R.drawable.pause_white)
            else (activity.findCachedView(ViewIds.player_overlay_play) as AppCompatImageButton).setImageResource(
                R.drawable.play_arrow_black_24dp)
          } catch (e: Exception) {
            e.printStackTrace()
          }
          if (activity.isPlaying) {
            // Removing before sending leaves at most one playbackMessage queued, so repeated
            // progress messages never start a second update loop.
            activity.handler?.removeMessages(activity.playbackMessage)
            activity.handler?.sendEmptyMessage(activity.playbackMessage)
          } else {
            activity.handler?.removeMessages(activity.playbackMessage)
          }
        }
      }
    } else if (message.what == activity.playbackMessage) {
      val delay = activity.updateProgress()
      if (!activity.isTrackingTouch && activity.isPlaying) {
        // Next update on the next full second of playback
        activity.handler?.sendMessageDelayed(activity.handler?.obtainMessage(activity.playbackMessage),
            1000L - delay % 1000)
      }
    }
    return true
  }
}
