/*
 * Plays a list of video paths from the starting intent, one at a time, in a VideoView added to the
 * layout's surface frame. On completion, computeNextIndex picks the next index and playPath then
 * play reopen the player. Touches on the frame drive taps, double-tap seeking and swipes for seek,
 * volume and brightness. Buttons open dialogs whose results return through selectTrack,
 * loadSubtitle, updateSubtitleDelay and the equalizer callback, several of which persist per-video
 * choices through updateRecord. When the screen pauses while playing, the detached player goes to
 * the bound VideoPlaybackService, and handedOver makes the next onServiceConnected take the video
 * back.
 */
package vqp.cod.live.video.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.Html
import android.text.format.DateFormat
import android.util.SparseArray
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.db.table.TableVideoDb
import app.equalizer.PlaySpeedDialog
import app.equalizer.SleepTimerDialog
import app.equalizer.SubDelayDialog
import app.equalizer.SubtitleStyleDialog
import app.equalizer.VideoEqualizerFragment
import app.filebrowser.FileUtils
import app.folderbrowser.VideoQueueFragment
import app.media.player.ui.video.folders.SubtitleController
import app.player.handler.PlayerMessageHandler
import app.settings.LibraryPrefs
import app.settings.SubtitleTypeToken
import app.video.view.VideoView
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo
import com.github.rubensousa.previewseekbar.PreviewBar
import com.github.rubensousa.previewseekbar.PreviewSeekBar
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.Stack
import kotlin.math.abs
import kotlin.math.ln
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.MyApplication
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.model.ObjLastPlaylist
import vqp.cod.live.video.model.eqBand
import vqp.cod.live.video.model.obj_subtitle
import vqp.cod.live.video.services.VideoPlaybackService

/**
 * The video player screen: plays the list of paths it is started with (extras [EXTRA_PATHS],
 * [EXTRA_POSITION], [EXTRA_SAVE_LIST]) in a [VideoView], with gesture seeking, volume and
 * brightness, subtitles, equalizer, speed, queue and sleep timer. Timed UI work goes through
 * [uiHandler] and [PlayerMessageHandler].
 */
class VideoActivity : AppCompatActivity(), VideoEqualizerFragment.EqualizerCallback, View.OnClickListener {
    var playerView: VideoView? = null
    var playlist: ArrayList<String>? = null
    /**
     * Index into playlist of the current video; onCreate clamps it to the list and
     * computeNextIndex only hands back indexes below the list's size, with -1 closing the screen
     * instead of being stored.
     */
    var playlistIndex = 0
    val currentPlaylistIndex get() = playlistIndex
    var currentPath: String? = null
    /**
     * Set true in onPlayerPrepared and back to false in releasePlayer.
     */
    var isPlayerPrepared = false
    /**
     * Filled when the player is prepared; stays null if reading the tracks threw, and
     * releasePlayer clears it. showTracks lists from it.
     */
    var trackInfoArray: Array<IjkTrackInfo>? = null
    /**
     * Main-looper handler whose messages are handled by PlayerMessageHandler; the numeric what
     * codes sent from this class are interpreted there.
     */
    var uiHandler: Handler? = null

    // 0 none, 1 volume, 2 brightness, 3 seeking by a horizontal swipe
    var gestureMode = 0
    /**
     * True between onScrubStart and onScrubStop of the seek bar.
     */
    var isPreviewing = false
    var controlsVisible = false
    /**
     * Running totals, in seconds, shown on the double-tap labels; each double tap on a side adds
     * 10.
     */
    var rewindSeekTotal = 0
    var forwardSeekTotal = 0
    /**
     * Target in ms of a horizontal swipe, recomputed on every scroll event and seeked to when the
     * finger lifts.
     */
    var pendingSeekPosition = 0L
    /**
     * The top compound drawables (index 1) of the double-tap labels, started on each double tap.
     */
    lateinit var forwardAnimation: AnimationDrawable
    lateinit var rewindAnimation: AnimationDrawable

    // 0 repeat off, 1 repeat one, 2 repeat all
    var playMode = 0
    var shuffleEnabled = false
    // indexes played in this shuffle round
    var playbackHistory: MutableCollection<Int>? = LinkedHashSet()
    /**
     * Last result of computeNextIndex.
     */
    var nextIndex = -1
    @JvmField
    var subtitleController: SubtitleController? = null

    /**
     * Kept here so that onPlayerPrepared can apply it again to every new player.
     */
    private var speed = 1.0f
    /**
     * Cycles through 0 to 5 on each press of the aspect button.
     */
    private var aspectRatio = 0
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    /**
     * Audio session the current equalizer and bass booster were built on, or -1 before any were
     * built.
     */
    private var effectSession = -1
    /**
     * Playback position and volume or brightness fraction captured on the first scroll event of a
     * gesture; the later events measure from them.
     */
    private var gestureStart = 0L
    private var gestureLevel = 0f
    /**
     * Views by id, so repeated lookups skip findViewById.
     */
    private val viewCache = SparseArray<View>()
    /**
     * Renders the subtitle text for the current position and reposts itself every 200 ms. It stops
     * reposting once subtitleController is null, and releasePlayer removes the pending run.
     */
    private val subtitleTick = object : Runnable {
        override fun run() {
            val controller = subtitleController ?: return
            (findViewByIdCached(R.id.subtitle_view) as TextView).text = Html.fromHtml(controller.getText(playbackPosition))
            uiHandler?.postDelayed(this, 200)
        }
    }
    /**
     * Clearing the stored timer time makes refreshExpandableMenu show the plain sleep label again.
     */
    private val sleepReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            MyApplication.calendar = null
            releasePlayer()
            finish()
        }
    }

    // true while VideoPlaybackService plays the sound of the screen's player, which was left playing
    private var handedOver = false
    private var serviceBound = false
    private var backgroundService: VideoPlaybackService? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // a host that runs no such service hands no binder
            val service = (binder as? VideoPlaybackService.LocalBinder)?.service ?: return
            // Kept so that onPause can hand the player to it.
            backgroundService = service
            // A plain bind on resume ends here; only a handover from onPause leads on to taking
            // the video back.
            if (!handedOver) return
            handedOver = false
            // Back from background play: on the video the sound reached (Next/Previous may have
            // moved it), at the position the service saves before it lets go, without asking.
            val index = playlist!!.indexOf(service.mediaPlayer?.dataSource)
            // indexOf gives -1 when the service's data source is not in the list, and
            // playlistIndex then stays as it was.
            if (index >= 0) playlistIndex = index
            EventBus.getDefault().post("video.player.music.action_savetime")
            // still bound by this screen, the stopped service would keep its notification up
            service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
            MyApplication.getInstance().fetchInProgress = true
            playPath(playlist!![playlistIndex])
            play()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            backgroundService = null
        }
    }

    val isPlaying: Boolean get() = playerView?.isPlaying() ?: false

    val playbackPosition: Long get() = (playerView?.getCurrentPosition() ?: 0).toLong()

    var playbackSpeed: Float
        get() = speed
        set(value) {
            speed = value
            playerView?.speed = value
        }

    /**
     * A cache miss falls back to findViewById and stores only non-null results, so an id absent
     * from the layout is looked up again on every call.
     */
    fun findViewByIdCached(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache.put(id, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_video)
        // PlayerMessageHandler is the handler's callback, so every message sent to uiHandler
        // reaches it.
        uiHandler = Handler(Looper.getMainLooper(), PlayerMessageHandler(this))
        // The casts require the layout to give both labels an animation drawable as their top
        // compound drawable; anything else throws here.
        forwardAnimation = (findViewByIdCached(R.id.forwardDoubleTapTextView) as TextView).compoundDrawables[1] as AnimationDrawable
        rewindAnimation = (findViewByIdCached(R.id.backwardDoubleTapTextView) as TextView).compoundDrawables[1] as AnimationDrawable

        // Created in code and added to player_surface_frame, which also receives the touch
        // listener for gestures.
        val view = VideoView(this)
        playerView = view
        view.setSubTitleView(findViewByIdCached(R.id.subtitle_view) as TextView)
        view.setSnackBarAnchor(findViewByIdCached(R.id.video_root))
        view.setOnPreparedListener(IMediaPlayer.OnPreparedListener { onPlayerPrepared() })
        view.setOnCompletionListener(IMediaPlayer.OnCompletionListener { onPlaybackCompleted() })
        // false: VideoView shows its error dialog, whose button then completes the video
        view.setOnErrorListener(IMediaPlayer.OnErrorListener { _, _, _ -> false })
        // Every play or pause of the view sends message 58.
        view.setOnPlayPauseListener(IMediaPlayer.OnPlayPauseListener { uiHandler?.sendEmptyMessage(58) })
        val frame = findViewByIdCached(R.id.player_surface_frame) as android.widget.FrameLayout
        frame.addView(view)
        setUpGestures(frame)
        // All these buttons share onClick, which switches on the view id.
        for (id in intArrayOf(R.id.player_overlay_play, R.id.btn_more, R.id.btn_queue, R.id.btn_tracks, R.id.btn_eq, R.id.btn_speed,
                R.id.btn_sub_delay, R.id.btn_sub_style, R.id.btn_aspect, R.id.btn_info, R.id.btn_sleep)) {
            findViewByIdCached(id)!!.setOnClickListener(this)
        }
        (findViewByIdCached(R.id.previewSeekBar) as PreviewSeekBar).addOnScrubListener(SeekListener())
        applySubtitleStyle()

        val filter = IntentFilter("vqp.cod.live.SleepIntent")
        // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED makes the receiver accept
        // only broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(sleepReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(sleepReceiver, filter)

        playlist = intent.getStringArrayListExtra(EXTRA_PATHS)
        val list = playlist
        // With no paths there is nothing to play, so the screen closes before any playback starts.
        if (list.isNullOrEmpty()) {
            finish()
            return
        }
        // Clamped to the list: position 7 with 5 paths gives 4, and -2 gives 0.
        playlistIndex = intent.getIntExtra(EXTRA_POSITION, 0).coerceIn(0, list.size - 1)
        if (intent.getBooleanExtra(EXTRA_SAVE_LIST, false)) {
            if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(this)
            // Stored as JSON of ObjLastPlaylist under "lastplylst".
            LibraryPrefs.instance!!.prefs.edit().putString("lastplylst", Gson().toJson(ObjLastPlaylist(list))).apply()
        }
        // a video started here ends the background play of an earlier one
        EventBus.getDefault().post("video.player.music.action_closeservice")
        playPath(list[playlistIndex])
        play()
        // Shows the controls and schedules message 1 for 4000 ms later.
        showControls(4000)
    }

    /** Opens a path in the player; it starts once prepared if [play] was called. */
    fun playPath(path: String?) {
        currentPath = path
        // Dropping the controller stops subtitleTick on its next run, so cues of the previous
        // video stop showing.
        subtitleController = null
        (findViewByIdCached(R.id.subtitle_view) as TextView).text = ""
        (findViewByIdCached(R.id.txt_title) as TextView).text = path?.let { File(it).name }
        // Marks the index as played for shuffle; the set ignores an index that is already there.
        playbackHistory?.add(playlistIndex)
        playerView?.setVideoPath(path)
    }

    fun play() {
        playerView?.start()
    }

    /** Saves the position of the current video and releases its player. */
    fun releasePlayer() {
        // Periodic UI work stops first so that nothing reads a released player.
        uiHandler?.removeMessages(2)
        uiHandler?.removeCallbacks(subtitleTick)
        // Progress is saved before release, while the player can still report its position.
        playerView?.saveWatchProgress(currentPath)
        playerView?.release(true)
        isPlayerPrepared = false
        trackInfoArray = null
    }

    private fun onPlayerPrepared() {
        val view = playerView ?: return
        isPlayerPrepared = true
        // A player that throws while listing tracks just leaves the array null, and the track
        // dialog then says there are none.
        trackInfoArray = try { view.getTrackInfo() } catch (e: RuntimeException) { null }
        // A new player starts at its own default speed, so the chosen speed is set again.
        view.speed = speed
        val handler = uiHandler ?: return
        // Messages 56, 57, 60, 63 and 59 go out at once, in that order; message 2 follows after
        // 100 ms.
        for (what in intArrayOf(56, 57, 60, 63, 59)) handler.sendEmptyMessage(what)
        handler.sendEmptyMessageDelayed(2, 100)
    }

    private fun onPlaybackCompleted() {
        val index = computeNextIndex()
        releasePlayer()
        // -1 means playback reached an end with no repeat, so the screen closes.
        if (index < 0) {
            finish()
            return
        }
        playlistIndex = index
        playPath(playlist!![index])
        play()
    }

    /**
     * The index played after the current one ([nextIndex]): the same one in repeat-one, an
     * unplayed one in shuffle, else the following one; past the end the first one in repeat-all,
     * else -1 (the screen closes).
     */
    fun computeNextIndex(): Int {
        val size = playlist?.size ?: 0
        // Repeat-one comes before shuffle, so it wins when both are on.
        nextIndex = when {
            size == 0 -> -1
            playMode == 1 -> playlistIndex
            shuffleEnabled -> {
                // Example: 4 videos, index 1, history {0, 1}: left is [2, 3], and one of them is
                // picked at random.
                var left = (0 until size).filter { it != playlistIndex && playbackHistory?.contains(it) != true }
                // Once every index has played, repeat-all starts a new round: history is cleared
                // and any index but the current one is allowed. The "|| size == 1" keeps index 0
                // allowed, so a single video repeats. Without repeat-all the result is -1.
                if (left.isEmpty() && playMode == 2) {
                    playbackHistory?.clear()
                    left = (0 until size).filter { it != playlistIndex || size == 1 }
                }
                if (left.isEmpty()) -1 else left.random()
            }
            // Without shuffle: index 3 of 4 gives 0 in repeat-all and -1 otherwise.
            playlistIndex + 1 < size -> playlistIndex + 1
            playMode == 2 -> 0
            else -> -1
        }
        return nextIndex
    }

    fun showControls(timeout: Int) {
        findViewByIdCached(R.id.controls_top)!!.visibility = View.VISIBLE
        findViewByIdCached(R.id.controls_bottom)!!.visibility = View.VISIBLE
        controlsVisible = true
        updatePlayPauseState(this)
        uiHandler?.sendEmptyMessage(2)
        // A positive timeout replaces any pending message 1, so each call restarts the countdown.
        if (timeout > 0) {
            uiHandler?.removeMessages(1)
            uiHandler?.sendEmptyMessageDelayed(1, timeout.toLong())
        }
    }

    fun hideControls(immediate: Boolean) {
        for (id in intArrayOf(R.id.controls_top, R.id.controls_bottom, R.id.expandable_menu)) {
            val v = findViewByIdCached(id)!!
            // Fades only views that are shown, and only when not immediate.
            if (!immediate && v.visibility == View.VISIBLE) v.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out))
            // The menu is removed from layout, while the bars stay INVISIBLE and keep their space.
            v.visibility = if (id == R.id.expandable_menu) View.GONE else View.INVISIBLE
        }
        controlsVisible = false
    }

    /** Shows or hides the menu of player tools; the sleep entry shows when a timer will fire. */
    fun refreshExpandableMenu(show: Boolean) {
        findViewByIdCached(R.id.expandable_menu)!!.visibility = if (show) View.VISIBLE else View.GONE
        val at = MyApplication.calendar
        (findViewByIdCached(R.id.btn_sleep) as Button).text = if (at != null && at.after(Calendar.getInstance()))
            getString(R.string.vid_sleep_at, DateFormat.getTimeFormat(this).format(at.time)) else getString(R.string.vid_sleep)
    }

    /** Selects an audio (type 2) or subtitle (type 3) track and keeps the choice for this video. */
    fun selectTrack(id: Int, type: Int) {
        val mp = playerView?.getmMediaPlayer() ?: return
        try {
            // When selection throws, nothing is saved, so the stored track matches the player.
            mp.selectTrack(id)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return
        }
        // Any type other than 2 is stored as the subtitle track.
        updateRecord { if (type == 2) it.audTrack = id else it.subTrack = id }
    }

    /** Shows the cues of a subtitle file, shifted by the delay (ms), and remembers the file. */
    fun loadSubtitle(path: String, delay: Long?) {
        // A file that fails to parse leaves the earlier controller in place.
        val controller = try { SubtitleController(path, delay ?: 0L) } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        subtitleController = controller
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(this)
        // The key is the current path followed by "subpathfile"; for example, /v/a.mp4 gives
        // "/v/a.mp4subpathfile".
        LibraryPrefs.instance!!.prefs.edit().putString("" + currentPath + "subpathfile", path).apply()
        // The pending tick is removed before posting, so only one loop of subtitleTick runs.
        uiHandler?.removeCallbacks(subtitleTick)
        uiHandler?.post(subtitleTick)
    }

    fun updateSubtitleDelay(delay: Long) {
        subtitleController?.delay = delay
        updateRecord { it.subDelay = delay }
    }

    /** Applies the saved subtitle size (sp) and colour ("substyle"). */
    fun applySubtitleStyle() {
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(this)
        // A missing or unparsable style leaves the view as it is.
        val json = LibraryPrefs.instance!!.prefs.getString("substyle", null) ?: return
        val style = try { Gson().fromJson<obj_subtitle>(json, SubtitleTypeToken().type) } catch (e: RuntimeException) { null } ?: return
        val view = findViewByIdCached(R.id.subtitle_view) as TextView
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.txt_size.toFloat())
        view.setTextColor(style.txt_color)
    }

    /**
     * Sets the platform equalizer of the player's audio session from the app's 9 bands (0-100,
     * 50 flat), with bass on the bass booster, treble added to the bands from 4 kHz and clarity to
     * those from 1 to 4 kHz.
     */
    fun applyEqualizer(bands: ArrayList<eqBand>, enabled: Boolean, bass: Int, treble: Int, clarity: Int, tag: String) {
        val session = playerView?.getmMediaPlayer()?.audioSessionId ?: return
        try {
            // Each video gets a new player and so a new audio session, so the effects are rebuilt
            // when the session id changes.
            if (equalizer == null || effectSession != session) {
                releaseEffects()
                equalizer = Equalizer(0, session)
                bassBoost = BassBoost(0, session)
                effectSession = session
            }
            val eq = equalizer!!
            val range = eq.bandLevelRange
            val freqs = VideoEqualizerFragment.bandFrequencies
            for (b in 0 until eq.numberOfBands) {
                // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
                val hz = eq.getCenterFreq(b.toShort()) / 1000.0
                // Each platform band takes the app band nearest to it on a log scale.
                val i = freqs.indices.minByOrNull { abs(ln(freqs[it].toDouble()) - ln(hz)) }!!
                var level = (bands.getOrNull(i)?.progress ?: 50) - 50
                if (hz >= 4000) level += treble / 2
                if (hz >= 1000 && hz < 4000) level += clarity / 2
                // Example: range [-1500, 1500], 6000 Hz, progress 80, treble 20: level is 30 + 10
                // = 40, giving 40 * 1500 / 50 = 1200, clamped to the range.
                eq.setBandLevel(b.toShort(), (level * range[1] / 50).coerceIn(range[0].toInt(), range[1].toInt()).toShort())
            }
            // Bass from 0 to 100 maps to a strength from 0 to 1000.
            bassBoost!!.setStrength((bass.coerceIn(0, 100) * 10).toShort())
            eq.enabled = enabled
            bassBoost!!.enabled = enabled && bass > 0
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    override fun onEqualizerChanged(bands: ArrayList<eqBand>?, enabled: Boolean, bassProgress: Int, trebleProgress: Int, clarityProgress: Int, triggeredBy: String?) {
        // With no bands, all bands are flat at 50.
        val bandList = bands ?: ArrayList((0 until VideoEqualizerFragment.bandCount).map { eqBand(it, 50) })
        applyEqualizer(bandList, enabled, bassProgress, trebleProgress, clarityProgress, triggeredBy ?: "")
    }

    private fun releaseEffects() {
        equalizer?.release()
        bassBoost?.release()
        equalizer = null
        bassBoost = null
    }

    /**
     * Does nothing without a current path or a stored row. Otherwise the row is read, changed by
     * the lambda and written back on the calling thread.
     */
    private fun updateRecord(change: (TableVideoDb) -> Unit) {
        val path = currentPath ?: return
        val dao = AppDatabase.getInstance(this).videoDao()
        val record = dao.getRecord(path) ?: return
        change(record)
        dao.update(record)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.player_overlay_play -> togglePlayback()
            R.id.btn_more -> refreshExpandableMenu(findViewByIdCached(R.id.expandable_menu)!!.visibility != View.VISIBLE)
            R.id.btn_queue -> VideoQueueFragment().show(supportFragmentManager, "queue")
            R.id.btn_tracks -> showTracks()
            R.id.btn_eq -> VideoEqualizerFragment().show(supportFragmentManager, "equalizer")
            R.id.btn_speed -> PlaySpeedDialog().show(supportFragmentManager, "speed")
            R.id.btn_sub_delay -> SubDelayDialog().show(supportFragmentManager, "subdelay")
            R.id.btn_sub_style -> SubtitleStyleDialog().show(supportFragmentManager, "substyle")
            R.id.btn_sleep -> SleepTimerDialog().show(supportFragmentManager, "sleep")
            R.id.btn_info -> playerView?.showMediaInfo()
            R.id.btn_aspect -> {
                // Example: ratio 5 wraps to 0. The choice is saved separately for landscape and
                // portrait.
                aspectRatio = (aspectRatio + 1) % 6
                playerView?.setAspectRatio(aspectRatio)
                val landscape = FileUtils.isLandscape(this)
                updateRecord { if (landscape) it.aspRatioL = aspectRatio else it.aspRatioP = aspectRatio }
            }
        }
        // Any choice closes the tools menu, except the menu's own button and play.
        if (v.id != R.id.btn_more && v.id != R.id.player_overlay_play) refreshExpandableMenu(false)
    }

    private fun togglePlayback() {
        val view = playerView ?: return
        if (view.isPlaying()) view.pause() else view.start()
        val info = findViewByIdCached(R.id.info_play) as androidx.appcompat.widget.AppCompatImageView
        // The icon reflects the state after the toggle; message 64 follows 700 ms later.
        info.setImageResource(if (view.isPlaying()) R.drawable.vid_play else R.drawable.vid_pause)
        info.visibility = View.VISIBLE
        uiHandler?.removeMessages(64)
        uiHandler?.sendEmptyMessageDelayed(64, 700)
        showControls(4000)
    }

    /** Lists the audio and subtitle tracks of the video; picking one selects it. */
    private fun showTracks() {
        // withIndex keeps each track's position in trackInfoArray, and that position is the id
        // passed to selectTrack. Types 2, 3 and 4 are listed.
        val tracks = trackInfoArray?.withIndex()?.filter { it.value.trackType == 2 || it.value.trackType == 3 || it.value.trackType == 4 }
        if (tracks.isNullOrEmpty()) {
            AlertDialog.Builder(this).setMessage(R.string.vid_no_tracks).setPositiveButton(R.string.close, null).show()
            return
        }
        val names = tracks.map { (if (it.value.trackType == 2) getString(R.string.audio) else getString(R.string.subtitle)) + " " + (it.value.language ?: "") }
        AlertDialog.Builder(this).setItems(names.toTypedArray()) { _, which ->
            val track = tracks[which]
            // Type 2 is saved as audio; types 3 and 4 are saved as subtitle.
            selectTrack(track.index, if (track.value.trackType == 2) 2 else 3)
        }.show()
    }

    private fun setUpGestures(frame: View) {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (controlsVisible) hideControls(false) else showControls(4000)
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // A tap on the right half seeks forward and one on the left half seeks back.
                val forward = e.x > frame.width / 2
                if (forward) forwardSeekTotal += 10 else rewindSeekTotal += 10
                val total = if (forward) forwardSeekTotal else rewindSeekTotal
                val text = findViewByIdCached(if (forward) R.id.forwardDoubleTapTextView else R.id.backwardDoubleTapTextView) as TextView
                text.text = getString(R.string.vid_seek_seconds, if (forward) total else -total)
                text.visibility = View.VISIBLE
                (if (forward) forwardAnimation else rewindAnimation).start()
                // Each tap seeks 10 s from the current position and never below 0. The label total
                // keeps growing while message 65 is restarted, with 1000 ms to wait each time.
                playerView?.seekTo((playbackPosition + if (forward) 10_000 else -10_000).coerceAtLeast(0).toInt())
                uiHandler?.removeMessages(65)
                uiHandler?.sendEmptyMessageDelayed(65, 1000)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val start = e1 ?: return false
                val dx = e2.x - start.x
                val dy = start.y - e2.y
                if (gestureMode == 0) {
                    // The mode is fixed on the first scroll event of a touch. Mostly horizontal
                    // movement seeks; vertical movement changes volume on the right half and
                    // brightness on the left.
                    gestureMode = if (abs(dx) > abs(dy)) 3 else if (start.x > frame.width / 2) 1 else 2
                    gestureStart = playbackPosition
                    gestureLevel = if (gestureMode == 1) audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    else window.attributes.screenBrightness.let { if (it < 0) 0.5f else it }
                }
                if (gestureMode == 3) {
                    val duration = playerView?.getDuration()?.toLong() ?: 0L
                    // A full-width swipe moves 90 s: on 1080 px, dx 540 gives gestureStart + 45000
                    // ms, clamped to 0 through the duration.
                    pendingSeekPosition = (gestureStart + (dx / frame.width.coerceAtLeast(1) * 90_000).toLong()).coerceIn(0L, duration.coerceAtLeast(0L))
                    findViewByIdCached(R.id.player_overlay_info)!!.visibility = View.VISIBLE
                    (findViewByIdCached(R.id.player_overlay_textinfo) as TextView).apply {
                        text = getString(R.string.vid_seek_seconds, ((pendingSeekPosition - gestureStart) / 1000).toInt())
                        visibility = View.VISIBLE
                    }
                    (findViewByIdCached(R.id.player_overlay_textinfo2) as TextView).apply {
                        text = "[" + app.util.PlayerHelpers.formatDuration(pendingSeekPosition) + "]"
                        visibility = View.VISIBLE
                    }
                } else {
                    // dy grows upward, and a full-height drag moves the level by 1: 250 px up on
                    // 1000 px adds 0.25, clamped to 0 through 1.
                    val level = (gestureLevel + dy / frame.height.coerceAtLeast(1)).coerceIn(0f, 1f)
                    val percent = (level * 100).toInt()
                    if (gestureMode == 1) {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(level * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0)
                    } else {
                        // The brightness is kept at 0.01 or more.
                        window.attributes = window.attributes.apply { screenBrightness = level.coerceAtLeast(0.01f) }
                    }
                    findViewByIdCached(R.id.player_overlay_info2)!!.visibility = View.VISIBLE
                    (findViewByIdCached(R.id.percent_text) as TextView).apply {
                        text = getString(if (gestureMode == 1) R.string.vid_volume else R.string.vid_brightness, percent)
                        visibility = View.VISIBLE
                    }
                }
                return true
            }
        })
        // Returns true for every event, so the frame keeps all touches and the detector sees whole
        // gestures.
        frame.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                // A swipe seek is applied once, on release, rather than on every move; message 3
                // follows 500 ms later.
                if (gestureMode == 3) {
                    playerView?.seekTo(pendingSeekPosition.toInt())
                    uiHandler?.sendEmptyMessageDelayed(3, 500)
                } else if (gestureMode != 0) {
                    uiHandler?.sendEmptyMessageDelayed(33, 500)
                }
                if (gestureMode != 0) {
                    // Resetting the mode lets the next touch choose its kind again.
                    gestureMode = 0
                    uiHandler?.sendEmptyMessage(2)
                }
            }
            true
        }
    }

    /** The seek bar's drag (PreviewSeekBar keeps its SeekBar listener slot for itself). */
    private inner class SeekListener : PreviewBar.OnScrubListener {
        override fun onScrubMove(previewBar: PreviewBar, progress: Int, fromUser: Boolean) {
            if (fromUser) (findViewByIdCached(R.id.player_overlay_time) as TextView).text = app.util.PlayerHelpers.formatDuration(progress)
        }

        override fun onScrubStart(previewBar: PreviewBar) {
            isPreviewing = true
            // Removes the pending message 1 while the user drags.
            uiHandler?.removeMessages(1)
        }

        override fun onScrubStop(previewBar: PreviewBar) {
            isPreviewing = false
            // Seeks once, when the drag ends; onScrubMove only updates the time label.
            playerView?.seekTo(previewBar.progress)
            showControls(4000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Binds on every resume, and the result is kept so that onPause unbinds only when binding
        // succeeded.
        serviceBound = bindService(Intent(this, VideoPlaybackService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // Progress is saved whether the screen hands over or pauses.
        playerView?.saveWatchProgress(currentPath)
        val service = backgroundService
        // Left while playing, not closed with Back: the service plays the sound on.
        if (service != null && isPlaying && !isFinishing) {
            handedOver = true
            // Started as well as bound, so the service keeps running after the unbind below.
            startService(Intent(this, VideoPlaybackService::class.java))
            // The player moves to the service along with the history without the current index,
            // the list, index, mode, shuffle and path, so the service can go on with the queue.
            service.attachPlayer(playerView!!.detachPlayer(), 3, Stack<Int>().apply { addAll(playbackHistory.orEmpty() - playlistIndex) },
                    playlist, playlistIndex, playMode, shuffleEnabled, currentPath)
        } else {
            playerView?.pause()
        }
        // Unbinding drops backgroundService, and the next onResume binds again, which runs
        // onServiceConnected.
        if (serviceBound) unbindService(serviceConnection)
        serviceBound = false
        backgroundService = null
    }

    override fun onDestroy() {
        // Pending messages and subtitle ticks are dropped first, so none of them touch views after
        // destroy.
        uiHandler?.removeCallbacksAndMessages(null)
        try {
            unregisterReceiver(sleepReceiver)
        } catch (e: IllegalArgumentException) {
            // finished before the receiver was registered
        }
        releaseEffects()
        playerView?.release(true)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PATHS = "paths"
        const val EXTRA_POSITION = "position"
        // true: the list is kept as the last playlist ("lastplylst")
        const val EXTRA_SAVE_LIST = "save_list"

        /** Shows play or pause on the play button after the player's state. */
        fun updatePlayPauseState(activity: VideoActivity) {
            // Returns without change when the layout has no play button.
            val button = activity.findViewByIdCached(R.id.player_overlay_play) as ImageButton? ?: return
            button.setImageResource(if (activity.isPlaying) R.drawable.vid_pause else R.drawable.vid_play)
        }
    }
}
