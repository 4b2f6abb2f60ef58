/*
 * On each repeat tick of a held RepeatingImageButton, shows the VideoActivity controls for 4000 ms
 * when action is 0 or 1. Any other action throws, and a target that is not a VideoActivity fails
 * the cast.
 */
package vqp.cod.live.video.activity

import android.view.View
import vqp.cod.live.widgets.RepeatingImageButton

class PlaylistRepeatListener(val action: Int, val target: Any) : RepeatingImageButton.RepeatListener {
    override fun onRepeat(v: View?, duration: Long, repeatCount: Int) {
        when (action) {
            0 -> (target as VideoActivity).showControls(4000)
            1 -> (target as VideoActivity).showControls(4000)
            else -> throw NullPointerException()
        }
    }
}
