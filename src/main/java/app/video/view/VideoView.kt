/*
 * Wraps an IjkMediaPlayer in a view that owns one render view and keeps two playback states: a
 * current state and a target state. It also exposes play, pause, seek and query calls. A path or
 * URI set through setVideoPath or setVideoURI reaches openVideo, which releases any earlier player
 * and takes audio focus. It then builds a new player with its decoder chosen by a database lookup,
 * attaches the listeners and surface holder, and starts asynchronous preparation. openVideo does
 * nothing until both a URI and playerBinder are set, so the holder must be assigned first or
 * openVideo called again afterwards. Calls made before preparation only record intent: start and
 * pause set targetState, and seekTo(Int) stores a pending position.
 */
package app.video.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import app.settings.LibraryPrefs
import app.video.render.IRenderView
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

class VideoView : BaseVideoView {
    /**
     * The one live player. It is null before openVideo, after release or stopPlayback, and after
     * detachPlayer hands it away, so most calls guard on it directly or through isInPlaybackState.
     */
    private var mMediaPlayer: IMediaPlayer? = null
    val mediaPlayer get() = mMediaPlayer
    fun getmMediaPlayer(): IMediaPlayer? {
        return mMediaPlayer
    }

    var surfaceWidth = 0
    var surfaceHeight = 0
    /**
     * currentState holds one of the STATE_ constants and tracks what the player is actually doing.
     * targetState records what callers last asked for, so start before preparation changes only
     * targetState.
     */
    var currentState = 0
    var targetState = 0
    var mVideoWidth = 0
    var mVideoHeight: Int = 0
    /**
     * The sample aspect ratio is pushed to a new render view only when both numerator and
     * denominator are positive.
     */
    var videoSarNum = 0
    var videoSarDen: Int = 0
    private var videoRotationDegree = 0
    private var mOnCompletionListener: IMediaPlayer.OnCompletionListener? = null
    private var mOnPreparedListener: IMediaPlayer.OnPreparedListener? = null
    private var mOnPlayPauseListener: IMediaPlayer.OnPlayPauseListener? = null
    private var mOnErrorListener: IMediaPlayer.OnErrorListener? = null
    private var mOnInfoListener: IMediaPlayer.OnInfoListener? = null
    val onCompletionListener get() = mOnCompletionListener
    val onPreparedListener get() = mOnPreparedListener
    val onErrorListener get() = mOnErrorListener
    /**
     * Pending seek in milliseconds, stored by seekTo(Int) while not in playback state. setVideoURI
     * and any seek made in playback state clear it to 0.
     */
    private var mSeekWhenPrepared: Int = 0
    val seekWhenPrepared get() = mSeekWhenPrepared
    private var mSubTitleView: TextView? = null
    val subTitleView get() = mSubTitleView
    private var mAudioManager: AudioManager? = null
    private var mRenderView: IRenderView? = null
    val renderView get() = mRenderView
    /**
     * Wall-clock time taken in openVideo just before prepareAsync is called.
     */
    private var startTime: Long = 0
    val startTimeMillis get() = startTime
    var preparedTimeMillis: Long = 0
    /**
     * Set only by seekTo(Int) in playback state; the Long overload does not touch it.
     */
    private var preSeekTime: Long = 0
    private var mVideoPath: String? = null
    val videoPath get() = mVideoPath
    /**
     * Always true; it is passed to setScreenOnWhilePlaying for every attached player.
     */
    private val enableSurfaceView = true
    /**
     * Recomputed by every createMediaPlayer call from the stored decoder value of mVideoPath.
     */
    private var useSoftDecoder = false
    /**
     * Surface holder that attachPlayer hands each new player to. While it is null, openVideo
     * returns early and attachPlayer clears the player's display instead.
     */
    private var mPlayerBinder: IRenderView.Holder? = null
    var playerBinder: IRenderView.Holder? get() = mPlayerBinder; set(holder) { mPlayerBinder = holder }
    private var mUri: Uri? = null
    private var mHeaders: Map<String, String>? = null
    /**
     * Whether focus is currently held, so that updateAudioFocus requests or abandons focus only on
     * a change and never twice in a row.
     */
    private var audioFocus = false
    /**
     * The same callback object is added to each new render view and removed from the old one in
     * setRenderView. Removal only works because the identical instance is passed both times.
     */
    val mSHCallback: IRenderView.Callback = PlayerSurfaceCallback(this)
    private val mAudioFocusChangeListener = PlayerFocusListener(this)

    //缓存的监听器
    val mSizeChangedListener: IMediaPlayer.OnVideoSizeChangedListener = SizeChangedListener(this)
    /**
     * Each of these listener objects is built once with this view and set again on every new
     * player by attachPlayer, so replacing the player does not create new listeners.
     */
    val mPreparedListener: IMediaPlayer.OnPreparedListener = PlayerPreparedListener(this)
    private val mBufferListener = BufferListener(this)
    private val mErrorListener = PlayerErrorListener(this)
    private val mSubtitleListener = PlayerSubtitleListener(this)
    /**
     * Messages posted here run on the main thread through MessageCallback, whatever thread posts
     * them.
     */
    private val mHandler = Handler(Looper.getMainLooper(), MessageCallback(this))
    val messageHandler get() = mHandler
    /**
     * initRender rebuilds this list with RENDER_TEXTURE_VIEW as its only entry, so currentRender
     * is always the texture render.
     */
    private val mAllRenders: MutableList<Int> = ArrayList()
    private var currentRender = 0
    /**
     * Starts as the first entry of ALL_ASPECT_RATIOS, which is 0. The value -1 is never forwarded
     * to a render view, and getAspectRatio reports 0 for it.
     */
    private var aspectRatio = ALL_ASPECT_RATIOS[0]
    private val TAG = "ABVideoView"
    var isReady = true
    private var mSnackBarPlace: View? = null
    val snackBarAnchor get() = mSnackBarPlace
    var snackBar: Snackbar? = null
    var errorCount = 0
    var mPausedPosition: Long = 0
    var pendingPause = false
    // false keeps the saved position from being resumed on prepare
    var resumeSavedPosition = true
    // whether a surface change or regained focus starts playback
    var playWhenReady = true
    var handlerPos = 0
    /**
     * Stays null until setDeveloperView is called. openVideo binds each new player to it, and
     * stopPlayback unbinds it.
     */
    private var mDeveloperView: DeveloperView? = null
    val developerView get() = mDeveloperView

    constructor(context: Context) : super(context) {
        initVideoView()
    }

    /**
     * The audio manager is fetched before anything can request focus, and the render view is
     * created before the states are reset. Requesting focus lets onKeyDown receive media keys.
     */
    private fun initVideoView() {
        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        initRender()
        mVideoWidth = 0
        mVideoHeight = 0
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        currentState = STATE_IDLE
        targetState = STATE_IDLE
        handlerPos = 0
    }

    /**
     * Calling this again replaces the current render view with a fresh TextureRenderView through
     * setRender.
     */
    fun initRender() {
        mAllRenders.clear()
        mAllRenders.add(RENDER_TEXTURE_VIEW)
        currentRender = mAllRenders[0]
        setRender(currentRender)
    }

    fun setSnackBarAnchor(anchor: View?) {
        mSnackBarPlace = anchor
    }

    /**
     * Passes the current player, which is null when start or pause is called before openVideo.
     */
    fun notifyPlayState() {
        if (mOnPlayPauseListener != null) {
            mOnPlayPauseListener!!.onPlayPauseChanged(mMediaPlayer)
        }
    }

    /**
     * The player's display is cleared and mSHCallback removed before the old view leaves the
     * layout. Then the known size, sample ratio, rotation and aspect ratio are copied to the new
     * view. Size and ratio are copied only when positive, so the zeros of an unprepared video are
     * not pushed.
     */
    private fun setRenderView(renderView: IRenderView?) {
        if (mRenderView != null) {
            if (mMediaPlayer != null) mMediaPlayer!!.setDisplay(null)
            val renderUIView = mRenderView!!.view
            mRenderView!!.removeRenderCallback(mSHCallback)
            mRenderView = null
            removeView(renderUIView)
        }
        if (renderView == null) {
            return
        }
        mRenderView = renderView
        renderView.setAspectRatio(aspectRatio)
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            renderView.setVideoSize(mVideoWidth, mVideoHeight)
        }
        if (videoSarNum > 0 && videoSarDen > 0) {
            renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen)
        }
        // The render view is added centred at wrap-content size, and mSHCallback is registered
        // only after it is in the layout.
        val renderUIView = mRenderView!!.view
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        renderUIView.layoutParams = lp
        addView(renderUIView)
        mRenderView!!.addRenderCallback(mSHCallback)
        mRenderView!!.setVideoRotation(videoRotationDegree)
    }

    /**
     * For the texture render, an existing player is attached to the new view's holder, and its
     * current size and sample ratio are copied before the swap, so a switch during playback passes
     * the running player along. The surface branch does neither. Other values leave the current
     * render view in place.
     */
    fun setRender(render: Int) {
        when (render) {
            RENDER_NONE -> setRenderView(null)
            RENDER_TEXTURE_VIEW -> {
                val textureView = TextureRenderView(context)
                if (mMediaPlayer != null) {
                    textureView.getSurfaceHolder().attach(mMediaPlayer)
                    textureView.setVideoSize(mMediaPlayer!!.videoWidth, mMediaPlayer!!.videoHeight)
                    textureView.setVideoSampleAspectRatio(mMediaPlayer!!.videoSarNum, mMediaPlayer!!.videoSarDen)
                    textureView.setAspectRatio(aspectRatio)
                }
                setRenderView(textureView)
            }
            RENDER_SURFACE_VIEW -> setRenderView(SurfaceRenderView(context))
            else -> String.format(Locale.getDefault(), "invalid render %d\n", render)
        }
    }

    fun setSubTitleView(textView: TextView?) {
        mSubTitleView = textView
    }

    /**
     * Sets video path.
     *
     * @param path the path of the video.
     */
    fun setVideoPath(path: String?) {
        // Clears the previous video's subtitle line before the new source is opened.
        if (mSubTitleView != null) {
            mSubTitleView!!.text = ""
        }
        mVideoPath = path
        setVideoURI(Uri.parse(path))
    }

    /**
     * Headers and any pending seek are reset before opening, so a seekTo(Int) made earlier is
     * discarded; it has to come after this call.
     */
    fun setVideoURI(uri: Uri) {
        mUri = uri
        mHeaders = null
        mSeekWhenPrepared = 0
        openVideo()
        requestLayout()
        invalidate()
    }

    fun openVideo() {
        if (mUri == null || mPlayerBinder == null) {
            // not ready for playback just yet
            return
        }

        // keep the target state
        release(false)
        // release(false) just above gives focus back only when a player existed, so this request
        // always follows any abandon.
        updateAudioFocus(true)
        try {
            mMediaPlayer = createMediaPlayer(2)
            attachPlayer(mMediaPlayer)
            // Listeners and the display are attached before setDataSource and prepareAsync, so
            // events raised during preparation reach this view's listeners.
            mMediaPlayer!!.setDataSource(context, mUri, mHeaders)
            startTime = System.currentTimeMillis()
            // prepareAsync returns at once. With currentState at STATE_PREPARING,
            // isInPlaybackState stays false, so start, pause and seekTo(Int) only record intent
            // until the state moves on.
            mMediaPlayer!!.prepareAsync()
            if (mDeveloperView != null) {
                mDeveloperView!!.bindPlayer(mMediaPlayer)
            }
            currentState = STATE_PREPARING
        } catch (e: IOException) {
            // An IOException marks both states as errors and goes to the error handler, as a
            // player error would, with the player created by then.
            currentState = STATE_ERROR
            targetState = STATE_ERROR
            mErrorListener.onError(mMediaPlayer!!, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        } catch (e: IllegalArgumentException) {
            // An invalid argument marks both states as errors without calling the error listener,
            // so no error callback follows.
            currentState = STATE_ERROR
            targetState = STATE_ERROR
        } catch (e: Throwable) {
            // Any other failure (the player's setup, the decoder lookup) goes to the error handler
            // too, which marks both states as errors.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    /**
     * 返回播放当前速度值
     */
    var speed: Float
        get() = if (mMediaPlayer != null && mMediaPlayer is IjkMediaPlayer) {
            (mMediaPlayer as IjkMediaPlayer).speed
        } else 1.0f
        /**
         * 设置播放速度值
         */
        set(speed) {
            // Without a player the new speed is dropped, so a speed set before openVideo has no
            // effect on the next player.
            if (mMediaPlayer != null && mMediaPlayer is IjkMediaPlayer) {
                (mMediaPlayer as IjkMediaPlayer).speed = speed
            }
        }

    /**
     * 返回媒体文件track信息.
     */
    fun getTrackInfo(): Array<IjkTrackInfo>? {
        // Returns null when there is no player, before or after playback.
        return if (mMediaPlayer != null) {
            mMediaPlayer!!.trackInfo
        } else null
    }

    /**
     * mOnCompletionListener and mOnInfoListener are read at attach time. Setting them after
     * openVideo does not reach the current player until the next openVideo.
     */
    fun attachPlayer(player: IMediaPlayer?) {
        if (player != null) {
            player.setOnPreparedListener(mPreparedListener)
            player.setOnBufferingUpdateListener(mBufferListener)
            player.setOnVideoSizeChangedListener(mSizeChangedListener)
            player.setOnErrorListener(mErrorListener)
            player.setOnTimedTextListener(mSubtitleListener)
            player.setOnCompletionListener(mOnCompletionListener)
            player.setOnInfoListener(mOnInfoListener)
            if (mPlayerBinder == null) {
                player
                    .setDisplay(null)
            } else {
                mPlayerBinder!!.attach(player)
            }
            player.setScreenOnWhilePlaying(enableSurfaceView)
        }
    }

    // true while the player holds the view (not idle, preparing or in error)
    fun isInPlaybackState(): Boolean {
        return mMediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING
    }

    /**
     * audioFocus is set only when the request is granted. A denied request leaves it false, so the
     * next call with true asks again. Abandoning likewise happens only while focus is held.
     */
    fun updateAudioFocus(status: Boolean) {
        if (mAudioManager == null) return
        if (status && !audioFocus) {
            if (mAudioManager!!.requestAudioFocus(
                    mAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                audioFocus = true
                mAudioManager!!.setParameters("bgm_state=true;")
            }
        } else if (!status && audioFocus) {
            mAudioManager!!.abandonAudioFocus(mAudioFocusChangeListener)
            mAudioManager!!.setParameters("bgm_state=false;")
            audioFocus = false
        }
    }

    private fun createMediaPlayer(decode: Int): IMediaPlayer? {
        if (mUri == null) return null
        val mediaPlayer = IjkMediaPlayer()
        // Reset first, so a video with no path, or with no stored row, never inherits the previous
        // video's software setting.
        useSoftDecoder = false

        // the stored decoder of this video, 1 means software decoding
        mVideoPath?.let {  mVideoPath ->
            // The query runs synchronously on the calling thread. A missing row yields 0, so
            // hardware decoding is used unless the stored value is exactly 1.
            val decoder = AppDatabase.getInstance(context).videoDao().getDecoder(mVideoPath)
            useSoftDecoder = decoder == 1
        }
        initPlayerOptions(
            mediaPlayer,
            true,
            !useSoftDecoder
        )
        return mediaPlayer
    }

    /**
     * 1920, 1080 with ratio 1:1 gives "1920 x 1080", because neither part exceeds 1. With ratio
     * 4:3 it gives "1920 x 1080[4:3]".
     */
    private fun formatVideoSize(videoWidth: Int, videoHeight: Int, sarNum: Int, sarDen: Int): String {
        val msg = StringBuilder()
        msg.append("$videoWidth x $videoHeight")
        if (sarNum > 1 || sarDen > 1) {
            msg.append("[")
            msg.append(sarNum)
            msg.append(":")
            msg.append(sarDen)
            msg.append("]")
        }
        return msg.toString()
    }

    /**
     * For 3,725,000 ms: 3725 s, so 5 s, 62 % 60 = 2 min, 1 h, giving "01:02:05". 59,000 ms gives
     * "00:59". From 100 hours up, the hours are not padded, and zero or negative input gives
     * "--:--".
     */
    private fun formatTime(timeMs: Long): String {
        var totalSeconds = (timeMs / 1000)
        var seconds = totalSeconds % 60
        var minutes = (totalSeconds / 60) % 60
        var hours = totalSeconds / 3600
        if (timeMs <= 0) {
            return "--:--"
        }
        return if (hours >= 100) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Codes 1 to 5 map to fixed string resources; any other code gives the unknown label.
     */
    fun getTrackTypeName(trackType: Int): String {
        val context = context
        var name: String = context.getString(R.string.unknown);
        when (trackType) {
            1 -> name = context.getString(R.string.video)
            2 -> name = context.getString(R.string.audio)
            3 -> name = context.getString(R.string.timedtext)
            4 -> name = context.getString(R.string.subtitle)
            5 -> name = context.getString(R.string.metadata)
        }
        return name
    }

    //检验播放器视频信息
    fun showMediaInfo() {
        val msg = StringBuilder()
        try {

        if (mMediaPlayer == null) {
            return
        }

        msg.append(
            context.getString(R.string.resolu) + " : " + formatVideoSize(
                mVideoWidth,
                mVideoHeight,
                videoSarNum,
                videoSarDen
            )
        )
        msg.append(System.getProperty("line.separator"))
        msg.append(System.getProperty("line.separator"))
        msg.append(
            context.getString(R.string.duration) + " : " + formatTime(
                mMediaPlayer!!.getDuration()
            )
        )
        msg.append(System.getProperty("line.separator"))
        msg.append(System.getProperty("line.separator"))
        msg.append(context.getString(R.string.location) + " : " + this.mVideoPath)
        msg.append(System.getProperty("line.separator"))
        msg.append(System.getProperty("line.separator"))

        var file: File?
        var size: String? = null
        // digitGroups is floor(log base 1024 of the byte count). For 5,242,880 bytes it is 2, and
        // 5,242,880 / 1024² = 5 gives "5 MB". A zero-length file still adds the size line with an
        // empty value, while a missing file adds none.
        if (this.mVideoPath != null) {
            file = File(this.mVideoPath)
            if (file.exists()) {
                val byteSize = file.length()
                if (byteSize <= 0) {
                    size = ""
                } else {
                    val units = arrayOf("B", "KB", "MB", "GB", "TB")
                    val digitGroups = (Math.log10(byteSize.toDouble())
                            / Math.log10(1024.0)).toInt()
                    size = (DecimalFormat("#,##0.#").format(
                        byteSize / 1024.0.pow(digitGroups.toDouble())
                    ) + " " + units[digitGroups])
                }
            }
        }

        if (size != null) {
            msg.append(context.getString(R.string.size) + " : " + size)
            msg.append(System.getProperty("line.separator"))
            msg.append(System.getProperty("line.separator"))
        }

        var createdDate: String? = null
        if (this.mVideoPath != null) {
            file = File(this.mVideoPath)
            if (file.exists()) {
                val lastDate = file.lastModified()
                val date = Date(lastDate)
                // The date shown is the file's last-modified time, formatted with the default
                // locale.
                val fDate = SimpleDateFormat("MMM dd,yyyy")
                createdDate = fDate.format(date)
            }
        }

        if (createdDate != null) {
            msg.append(context.getString(R.string.dateo) + " : " + createdDate)
            msg.append(System.getProperty("line.separator"))
        }

        // index starts at -1 and is incremented first, so streams are numbered from 0. An empty
        // language prints "und". Only types 1 and 2 append format details; other tracks end with
        // the trailing ", ".
        val trackInfos = mMediaPlayer!!.trackInfo
        if (trackInfos != null) {
            var index = -1
            for (trackInfo in trackInfos) {
                ++index

                msg.append(System.getProperty("line.separator"))
                msg.append(System.getProperty("line.separator"))

                val trackType = trackInfo.trackType
                msg.append(
                    context.getString(
                        R.string.stream, index
                    )
                )
                msg.append(" ").append(getTrackTypeName(trackType))
                msg.append(", ")
                var language: String? = trackInfo.language
                if (TextUtils.isEmpty(language)) msg.append("und")
                else msg.append(language);
                msg.append(", ")

                val attr = trackInfo.format
                when (trackType) {
                    1 -> {
                        msg.append(attr.getString("codec-long-name-ui"))
                        msg.append(", ")
                        msg.append(attr.getString("resolution-ui"))
                        msg.append(", ")
                        msg.append(attr.getString("frame-rate-ui"))
                    }
                    2 -> {
                        msg.append(attr.getString("codec-long-name-ui"))
                        msg.append(", ")
                        msg.append(attr.getString("sample-rate-ui"))
                        msg.append(", ")
                        msg.append(attr.getString("channel-ui"))
                        msg.append(", ")
                        msg.append(attr.getString("bit-rate-ui"))
                    }
                }
            }
        }

        // Dialog creation has its own catch, so a failure there still prints its trace without
        // reaching the outer handler.
        try {
            val builder = MaterialAlertDialogBuilder(context!!)
            builder.setTitle(R.string.media_information)
            builder.setMessage(msg)
            builder.setNegativeButton(R.string.close, DismissListener.DISMISS_LISTENER)
            val dialog: Dialog = builder.create()
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stateless, so the one shared instance serves every dialog.
     */
    private class DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val DISMISS_LISTENER = DismissListener()
        }
    }

    /*
     * release player
     * */
    fun release(cleartargetstate: Boolean) {
        // reset runs before release. With cleartargetstate false, targetState survives, which lets
        // openVideo reopen toward what the caller last asked for. If either call throws, the catch
        // leaves mMediaPlayer and the states as they were.
        try {
            if (mMediaPlayer == null) {
                return
            }

            mMediaPlayer?.reset()
            mMediaPlayer?.release()
            mMediaPlayer = null
            currentState = STATE_IDLE
            if (cleartargetstate) {
                targetState = STATE_IDLE
            }

            updateAudioFocus(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Lets go of the player, unreleased and off the surface, for the background service to play on. */
    fun detachPlayer(): IMediaPlayer? = mMediaPlayer?.also {
        // Unlike stopPlayback, this leaves targetState and the developer view's binding as they
        // are.
        it.setDisplay(null)
        mMediaPlayer = null
        currentState = STATE_IDLE
        updateAudioFocus(false)
    }

    /*
     * stop and release player
     * */
    fun stopPlayback() {
        // stop runs before release, and both states return to idle. The developer view loses its
        // player and its queued messages of code 1.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPlayer = null
                val developerView = mDeveloperView
                if (developerView != null) {
                    developerView.player = null
                    developerView.handler.removeMessages(1)
                }
                currentState = STATE_IDLE
                targetState = STATE_IDLE
                updateAudioFocus(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /*
     * save watch progress
     * */
    fun saveWatchProgress(video: String?) {
        // The database write needs more than 5 s watched and more than 10 s left; the
        // remainingTime > 0 test is implied by the second. For a 600,000 ms video, position 4,000
        // is skipped, position 595,000 is skipped with 5,000 left, and position 60,000 is written.
        // LibraryPrefs saves on every call, even with a null video.
        if (mMediaPlayer != null) {
            val lastWatchedIn = mMediaPlayer!!.getCurrentPosition()
            val duration = mMediaPlayer!!.getDuration()
            val context = context
            if (video != null) {
                val remainingTime = duration - lastWatchedIn
                if (lastWatchedIn > 5000 && remainingTime > 0 && remainingTime > 10 * 1000) {
                    // The write is launched in GlobalScope, so it runs off the calling thread and
                    // can finish after this view is gone.
                    GlobalScope.launch {
                        AppDatabase.getInstance(context).videoDao()
                            .updateProgress(video, lastWatchedIn, duration)
                    }
                }
            }

            // The shared LibraryPrefs instance is created lazily on first use with this view's
            // context.
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(context)
            }
            LibraryPrefs.instance!!.saveProgress(video, lastWatchedIn, duration)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back, volume, menu and call keys always go to the superclass. Media keys are handled
        // only in playback state, and the stop key pauses rather than stops.
        val isKeyCodeSupported = (keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL)
        if (isInPlaybackState() && isKeyCodeSupported) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            ) {
                if (mMediaPlayer!!.isPlaying()) {
                    pause()
                } else {
                    start()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mMediaPlayer!!.isPlaying()) {
                    start()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
            ) {
                if (mMediaPlayer!!.isPlaying()) {
                    pause()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns 0 when there is no render view or when the stored ratio is -1.
     */
    fun getAspectRatio(): Int {
        if (mRenderView != null && aspectRatio != -1) {
            return aspectRatio
        }
        return 0
    }

    /**
     * Outside playback state the position is 0 and the duration -1. The player's Long values are
     * truncated to Int.
     */
    fun getCurrentPosition(): Int {
        return if (isInPlaybackState()) {
            mMediaPlayer!!.getCurrentPosition().toInt()
        } else 0
    }

    fun getDuration(): Int {
        return if (isInPlaybackState()) {
            mMediaPlayer!!.getDuration().toInt()
        } else -1
    }

    fun isPlaying(): Boolean {
        return if (isInPlaybackState()) {
            mMediaPlayer!!.isPlaying()
        } else false
    }

    /**
     * targetState becomes paused even outside playback state, so a pause before preparation is
     * remembered. The listener is notified on every call.
     */
    fun pause() {
        try {
            if (isInPlaybackState()) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer!!.isPlaying()) {
                        mMediaPlayer!!.pause()
                        currentState = STATE_PAUSED
                    }
                }
            }
            targetState = STATE_PAUSED
            notifyPlayState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun fastForward() {
        try {
            // Goes through seekTo(Int), so before playback state getCurrentPosition returns 0 and
            // 1000 becomes the pending seek.
            seekTo(getCurrentPosition() + 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Outside playback state this overload does nothing, unlike seekTo(Int), which stores the
     * position as pending.
     */
    fun seekTo(mSeconds: Long) {
        if (isInPlaybackState()) {
            mMediaPlayer!!.seekTo(mSeconds)
            mSeekWhenPrepared = 0
        }
    }

    fun seekToPosition(msec: Int) = seekTo(msec)

    fun seekTo(msec: Int) {
        if (isInPlaybackState()) {
            preSeekTime = System.currentTimeMillis()
            mMediaPlayer!!.seekTo(msec.toLong())
            mSeekWhenPrepared = 0
        } else {
            mSeekWhenPrepared = msec
        }
    }

    fun start() {
        try {
            // targetState becomes playing in both branches; only in playback state is the player
            // started and currentState changed.
            if (isInPlaybackState()) {
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.start()
                    currentState = STATE_PLAYING
                }
                targetState = STATE_PLAYING
                notifyPlayState()
            } else {
                targetState = STATE_PLAYING
                notifyPlayState()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Register a callback to be invoked when the media file
     * is loaded and ready to go.
     *
     * @param listener The callback that will be run
     */
    fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        mOnPreparedListener = listener
    }

    /**
     * Register a callback to be invoked when the end of a media file
     * has been reached during playback.
     *
     * @param listener The callback that will be run
     */
    fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        mOnCompletionListener = listener
    }

    /**
     * Register a callback to be invoked when an error occurs
     * during playback or setup.
     *
     * @param listener The callback that will be run
     */
    fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        mOnErrorListener = listener
    }

    /**
     * Register a callback to be invoked when an informational event
     * occurs during playback or setup.
     *
     * @param listener The callback that will be run
     */
    fun setOnInfoListener(listener: IMediaPlayer.OnInfoListener?) {
        mOnInfoListener = listener
    }

    /**
     * Register a callback to be invoked when playback is
     * started or paused.
     *
     * @param listener The callback that will be run
     */
    fun setOnPlayPauseListener(listener: IMediaPlayer.OnPlayPauseListener?) {
        mOnPlayPauseListener = listener
    }

    /**
     * The value is always stored, but -1 is not forwarded, so the render view keeps its previous
     * ratio.
     */
    fun setAspectRatio(aspectRatio: Int) {
        this.aspectRatio = aspectRatio
        if (mRenderView != null && aspectRatio != -1) mRenderView!!.setAspectRatio(aspectRatio)
    }

    fun setDeveloperView(developerView: TableLayout?) {
        // A new wrapper is made on each call. The current player is not bound to it until the next
        // openVideo.
        this.mDeveloperView = DeveloperView(context, developerView)
    }

    companion object {
        /**
         * Only the first entry of ALL_ASPECT_RATIOS is read, as the initial ratio. The STATE_
         * values are compared in isInPlaybackState, and the RENDER_ codes select the branch in
         * setRender.
         */
        private val ALL_ASPECT_RATIOS = intArrayOf(0, 1, 2, 3, 4, 5)
        const val STATE_ERROR = -1
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val RENDER_NONE = 0
        const val RENDER_SURFACE_VIEW = 1
        const val RENDER_TEXTURE_VIEW = 2
    }
}
