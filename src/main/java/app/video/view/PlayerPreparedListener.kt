/*
 * Runs when the player finishes preparing. It saves a default record for the path in the
 * background and marks the owner prepared. It copies the video size, applies any pending seek, and
 * then starts playback now or leaves the start to the surface-changed callback. Last, it may
 * schedule a seek to the saved resume position and offer a snackbar to start over.
 */
package app.video.view

import android.view.View
import app.filebrowser.PreferenceUtils
import app.db.table.TableVideoDb
import app.video.render.IRenderView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import vqp.cod.live.MyApplication
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

class PlayerPreparedListener(val owner: VideoView) : IMediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: IMediaPlayer) {
        val context = owner.context
        if (owner.videoPath != null) {
            owner.videoPath?.let {
                // The record carries the path plus fixed default values. Saving runs in a launched
                // coroutine, so the rest of onPrepared does not wait for it.
                val record = TableVideoDb(
                    it,
                    0L,
                    0L,
                    -1,
                    -1,
                    0,
                    -1,
                    -1,
                    "",
                    0L,
                    0L,
                    100
                )
                GlobalScope.launch {
                    saveVideoRecord(record, it, context)
                }
            }
        }
        owner.developerView?.let {
            // For example, start at 1000 ms and prepared at 1450 ms gives a prepareTime of 450 ms.
            // This is only measured when a developer view exists.
            owner.preparedTimeMillis = System.currentTimeMillis()
            it.prepareTime = owner.preparedTimeMillis - owner.startTimeMillis
        }
        // 2 is the prepared state
        owner.currentState = 2
        // The outer listener runs after the state is set to prepared, but before the video size is
        // copied.
        owner.onPreparedListener?.onPrepared(owner.mediaPlayer)
        owner.mVideoWidth = mp.videoWidth
        owner.mVideoHeight = mp.videoHeight
        val seekToPosition: Int = owner.seekWhenPrepared
        // A value of 0 means no seek is pending.
        if (seekToPosition != 0) {
            owner.seekToPosition(seekToPosition)
        }
        run {
            // When either dimension is 0 there is no size to match, so the render-view steps are
            // skipped.
            if (owner.mVideoWidth == 0 || owner.mVideoHeight == 0) {
                if (owner.targetState == VideoView.STATE_PLAYING) {
                    owner.start()
                }
                return@run
            }
            // With no render view, nothing is started here.
            val renderView: IRenderView? = owner.renderView
            if (renderView != null) {
                renderView.setVideoSize(owner.mVideoWidth, owner.mVideoHeight)
                renderView.setVideoSampleAspectRatio(owner.videoSarNum, owner.videoSarDen)
                // surfaceWidth and surfaceHeight hold the last surface size from onSurfaceChanged.
                if (renderView.shouldWaitForResize()
                    && (owner.surfaceWidth != owner.mVideoWidth || owner.surfaceHeight != owner.mVideoHeight)
                ) {
                    // playback starts from the surface-changed callback instead
                    return@run
                }
                if (owner.targetState == VideoView.STATE_PLAYING) {
                    owner.start()
                } else {
                    if (!owner.isPlaying()) {
                        // This runs only when the target state is not playing and the player is
                        // not already playing.
                        owner.fastForward()
                    }
                }
            }
        }
        if (owner.videoPath != null) {
            // The flag is read and then cleared, so it affects only this one prepare. It forces
            // the resume lookup even when save_resume_time is off, and it suppresses the snackbar.
            val fetchInProgress = MyApplication.getInstance().fetchInProgress
            if(fetchInProgress) {
                MyApplication.getInstance().fetchInProgress = false
            }
            val prefs = PreferenceUtils.getInstance(owner.context)
            // The preference defaults to true when it is unset.
            if (prefs.sharedPreferences.getBoolean("save_resume_time", true) || fetchInProgress) {
                val resumeContext = owner.context
                val path = owner.videoPath
                val lastPlayedPosition: Long = if (path != null) {
                    AppDatabase.getInstance(resumeContext).videoDao().getLastPos(path)
                } else {
                    -1L
                }
                // A null path yields -1, so it fails the check, and so does a stored position of
                // 0. resumeSavedPosition must also be true.
                if (lastPlayedPosition > 0L && owner.resumeSavedPosition) {
                    // The seek to the saved position runs 300 ms after prepare.
                    owner.messageHandler.postDelayed(ResumeSeekRunnable(owner, lastPlayedPosition), 300L)
                    // "Start over" seeks back to the beginning 250 ms after the tap.
                    if (!fetchInProgress) {
                        owner.snackBarAnchor?.run {
                            val v: View = this
                            val snackbar = Snackbar.make(
                                v,
                                owner.resources.getString(R.string.resume_ask),
                                Snackbar.LENGTH_LONG
                            )
                                .setDuration(3_500)
                                .setAction(owner.resources.getString(R.string.start_over)) {
                                    owner.messageHandler.postDelayed({
                                        owner.seekToPosition(0)
                                    }, 250L)
                                }
                            // A reference to the snackbar is kept on the owner.
                            owner.snackBar = snackbar
                            snackbar.show()
                        }
                    }
                }
            }
        }
        // This runs on every path through onPrepared, including the early returns from the run
        // block.
        owner.notifyPlayState()
    }
}
