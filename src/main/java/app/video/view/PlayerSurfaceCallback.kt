/*
 * Ties the render surface's lifecycle to the owner's player. Creation attaches the existing
 * player, or opens the video if there is none. Destruction detaches the display and sets
 * pendingPause. A change records the surface size and may start playback. The change callback
 * finishes what PlayerPreparedListener postpones when the render view waits for a resize and the
 * sizes differ.
 */
package app.video.view

import app.video.render.IRenderView

class PlayerSurfaceCallback(val owner: VideoView) : IRenderView.Callback {
    override fun onSurfaceCreated(holder: IRenderView.Holder, width: Int, height: Int) {
        // The identity check drops callbacks from any render view other than the owner's current
        // one.
        if (holder.renderView !== owner.renderView) {
            return
        }
        owner.pendingPause = false
        owner.playerBinder = holder
        if (owner.mediaPlayer != null) {
            holder.attach(owner.mediaPlayer!!)
        } else {
            owner.openVideo()
        }
    }

    override fun onSurfaceDestroyed(holder: IRenderView.Holder) {
        if (holder.renderView !== owner.renderView) {
            return
        }
        owner.pendingPause = true
        owner.playerBinder = null
        // After we return from this we can't use the surface any more
        owner.mediaPlayer?.setDisplay(null)
    }

    override fun onSurfaceChanged(holder: IRenderView.Holder, format: Int, width: Int, height: Int) {
        if (holder.renderView !== owner.renderView) {
            return
        }
        owner.surfaceWidth = width
        owner.surfaceHeight = height
        val isValidState = owner.targetState == VideoView.STATE_PLAYING
        // For example, with a 1920x1080 video, a 1920x1080 surface is valid. A 1280x720 surface
        // waits when shouldWaitForResize is true.
        val hasValidSize = !owner.renderView!!.shouldWaitForResize() || owner.mVideoWidth == width && owner.mVideoHeight == height
        if (owner.mediaPlayer != null && isValidState && hasValidSize) {
            val seekToPosition: Int = owner.seekWhenPrepared
            if (seekToPosition != 0) owner.seekToPosition(seekToPosition)
            // When playWhenReady is false, only the state becomes paused; the player is not
            // started.
            if (owner.playWhenReady) {
                owner.start()
            } else {
                owner.currentState = VideoView.STATE_PAUSED
            }
        }
    }
}
