package app.video.view

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * The video editor's player: plays one file on a SurfaceView through the app's player and pauses
 * by itself once playback reaches the stop time (the end of the trim). A seek made before the
 * player is prepared is applied once it is.
 */
class VideoPlayerView(context: Context) : FrameLayout(context), SurfaceHolder.Callback {

    @JvmField
    var mMediaPlayer: IMediaPlayer? = null
    @JvmField
    var mCurrentState = STATE_IDLE
    @JvmField
    var mTargetState = STATE_IDLE

    /** Set when the surface goes away during playback; resume() plays on. */
    var shouldResumePlay = false

    private var videoPath: String? = null
    private var stopTime = -1L
    private var seekWhenPrepared = -1L
    private var holder: SurfaceHolder? = null
    private var onPreparedListener: IMediaPlayer.OnPreparedListener? = null
    private var onPlayPauseListener: IMediaPlayer.OnPlayPauseListener? = null

    // While playing, checks every 100 ms whether the stop time has been reached
    private val stopCheck = object : Runnable {
        override fun run() {
            if (mCurrentState != STATE_PLAYING) return
            if (stopTime > 0 && currentPosition >= stopTime) pause() else postDelayed(this, 100L)
        }
    }

    init {
        val surface = SurfaceView(context)
        surface.holder.addCallback(this)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun getmMediaPlayer(): IMediaPlayer? = mMediaPlayer

    fun getCurrentState(): Int = mCurrentState

    val currentPosition: Long
        get() = if (isInPlaybackState()) mMediaPlayer!!.currentPosition else 0L

    fun isPlaying(): Boolean = isInPlaybackState() && mMediaPlayer!!.isPlaying

    fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        onPreparedListener = listener
    }

    fun setOnPlayPauseListener(listener: IMediaPlayer.OnPlayPauseListener?) {
        onPlayPauseListener = listener
    }

    /** Playback pauses at this position (ms); 0 or less plays to the end. */
    fun setStopTime(ms: Long) {
        stopTime = ms
    }

    fun setVideoPath(path: String) {
        videoPath = path
        seekWhenPrepared = -1L
        openVideo()
    }

    private fun openVideo() {
        val path = videoPath ?: return
        release(false)
        val player: IMediaPlayer = IjkMediaPlayer()
        mMediaPlayer = player
        player.setOnPreparedListener { mp ->
            mCurrentState = STATE_PREPARED
            onPreparedListener?.onPrepared(mp)
            if (seekWhenPrepared >= 0) seekTo(seekWhenPrepared)
            if (mTargetState == STATE_PLAYING) start()
        }
        player.setOnCompletionListener { mp ->
            mCurrentState = STATE_PLAYBACK_COMPLETED
            mTargetState = STATE_PLAYBACK_COMPLETED
            onPlayPauseListener?.onPlayPauseChanged(mp)
        }
        player.setOnErrorListener { _, _, _ ->
            mCurrentState = STATE_ERROR
            mTargetState = STATE_ERROR
            true
        }
        try {
            player.setDataSource(context, Uri.parse(path), null)
            holder?.let { player.setDisplay(it) }
            player.setScreenOnWhilePlaying(true)
            player.prepareAsync()
            mCurrentState = STATE_PREPARING
        } catch (e: Exception) {
            e.printStackTrace()
            mCurrentState = STATE_ERROR
            mTargetState = STATE_ERROR
        }
    }

    private fun isInPlaybackState(): Boolean = mMediaPlayer != null &&
            mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING

    fun start() {
        if (isInPlaybackState()) {
            mMediaPlayer!!.start()
            mCurrentState = STATE_PLAYING
            removeCallbacks(stopCheck)
            post(stopCheck)
            onPlayPauseListener?.onPlayPauseChanged(mMediaPlayer)
        }
        mTargetState = STATE_PLAYING
    }

    fun pause() {
        if (isInPlaybackState() && mMediaPlayer!!.isPlaying) {
            mMediaPlayer!!.pause()
            mCurrentState = STATE_PAUSED
            onPlayPauseListener?.onPlayPauseChanged(mMediaPlayer)
        }
        removeCallbacks(stopCheck)
        mTargetState = STATE_PAUSED
    }

    fun resume() {
        shouldResumePlay = false
        if (mMediaPlayer == null) openVideo()
        start()
    }

    fun seekTo(ms: Long) {
        if (isInPlaybackState()) {
            mMediaPlayer!!.seekTo(ms)
            seekWhenPrepared = -1L
        } else seekWhenPrepared = ms
    }

    fun release(clearTargetState: Boolean) {
        removeCallbacks(stopCheck)
        mMediaPlayer?.let {
            it.reset()
            it.release()
        }
        mMediaPlayer = null
        mCurrentState = STATE_IDLE
        if (clearTargetState) mTargetState = STATE_IDLE
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        this.holder = holder
        mMediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        this.holder = null
        if (mCurrentState == STATE_PLAYING) {
            shouldResumePlay = true
            pause()
        }
        mMediaPlayer?.setDisplay(null)
    }

    companion object {
        const val STATE_ERROR = -1
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PREPARED = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_PLAYBACK_COMPLETED = 5
    }
}
