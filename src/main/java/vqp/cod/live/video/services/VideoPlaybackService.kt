/*
 * Runs media playback as a bound and started Android service that owns one IjkMediaPlayer, walks a
 * playlist of paths in order, on repeat or shuffled, and keeps a foreground notification whose
 * buttons send intents back to onStartCommand. The client binds through LocalBinder and hands over
 * a playlist and its state with attachPlayer, while playFile builds each new player and calls
 * attachPlayer itself. Prepare, completion and error callbacks move the integer playerState, and
 * isPlayerActive gates pause and start on it. computeNextIndex must run before playingIndex
 * changes, because it derives nextIndex and prevIndex from the current index, the shuffle history
 * and repeatMode. EventBus string messages and the headphones-unplugged broadcast also stop, save
 * or pause playback.
 */
package vqp.cod.live.video.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.widget.RemoteViews

import tv.danmaku.ijk.media.player.IjkMediaPlayer

import video.playback.PlaybackFocusListener
import app.settings.LibraryPrefs
import app.filebrowser.PreferenceUtils
import app.files.FileActions

import app.util.PlayerHelpers
import tv.danmaku.ijk.media.player.IMediaPlayer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.activity.VideoActivity

import java.util.Random
import java.util.Stack

class VideoPlaybackService : Service() {

    /**
     * Start id of the latest onStartCommand, passed to stopSelf so the service stops only if no
     * newer start request came in.
     */
    private var lastStartId = -1
    internal var mediaPlayer: IMediaPlayer? = null
    // -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
    private var playerState = 0
    private var audioManager: AudioManager? = null
    private var notificationManager: NotificationManager? = null


    /**
     * Position of the current item in playlist; nextIndex and prevIndex are recomputed from it by
     * computeNextIndex, with -1 meaning no such item.
     */
    private var playingIndex = 0
    private var nextIndex = 0
    private var prevIndex = 0

    private var playlist: ArrayList<String>? = null
    /**
     * Shuffle history of playlist positions played before the current one, newest on top; it also
     * marks which positions a shuffle round has used.
     */
    private var previousStack: Stack<Int>? = null
    private var random: Random? = null
    private var isShuffling = false
    internal var isPlaying = false
    private var hasAudioFocus = false
    // 0 no repeat, 1 repeat current, 2 repeat all
    private var repeatMode = 0


    private var currentPath: String? = null
    internal var autoPlayEnabled = true


    /**
     * Matches the broadcast sent when audio output is about to switch back to the speaker, for
     * example when headphones are unplugged.
     */
    private val noisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    private val mBinder = LocalBinder()

    /**
     * Receives audio focus changes and holds a reference to this service.
     */
    private val focusListener = PlaybackFocusListener(this)

    override fun onCreate() {
        super.onCreate()
        PreferenceManager.getDefaultSharedPreferences(this)
        getSharedPreferences("localpref", Context.MODE_PRIVATE)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        noisyReceiver?.let { registerReceiver(it, noisyFilter) }



        // Subscribes onMessageEvent; it must be undone in onDestroy so the bus holds no stopped
        // service.
        EventBus.getDefault().register(this)
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * Frees the player when the last client leaves while nothing plays; returning true makes the
     * system call onRebind on later binds.
     */
    override fun onUnbind(intent: Intent): Boolean {

        if (!isPlaying) {
            stopAndRelease(false)
        }
        return true
    }

    override fun onRebind(intent: Intent) {}

    /**
     * Lets a client in the same process reach the service object directly once bound.
     */
    inner class LocalBinder : Binder() {
        val service: VideoPlaybackService
            get() = this@VideoPlaybackService
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        setAudioFocus(false)
        noisyReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * Creates the channel only on the first call and reuses it afterwards; low importance with
     * sound and vibration off, so updating the notification on each track makes no noise.
     */
    fun ensureNotificationChannel(): String {
        val channelId = "my_service"
        if (notificationManager!!.getNotificationChannel(channelId) == null) {
            val channelName = getString(R.string.video_player)
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.setLightColor(Color.BLUE)
            channel.enableLights(false)
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager!!.createNotificationChannel(channel)
        }
        return channelId
    }

    /**
     * Runs on the main thread for every String posted to the default EventBus; unknown messages
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: String?) {
        when (msg) {
            "video.player.music.action_closeservice" -> stopAndRelease(false)
            "video.player.music.action_savetime" -> {
                val filepath = currentPath
                val progress = getCurrentPosition()
                val duration = getDuration()
                if (filepath != null) {
                    // Progress goes to the database only between 5 s in and 10 s before the end;
                    // with duration 60000 and position 55000 only 5000 ms remain, so nothing is
                    // written there. LibraryPrefs below is written in every case.
                    if (progress > 5000 && duration - progress > 0 && duration - progress > 10000) {
                        GlobalScope.launch {
                            AppDatabase.getInstance(this@VideoPlaybackService).videoDao().updateProgress(filepath, progress, duration)
                        }
                    }
                }
                // Creates the shared LibraryPrefs lazily on first use.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(this)
                }
                LibraryPrefs.instance!!.saveProgress(currentPath, getCurrentPosition(), getDuration())
                stopAndRelease(true)
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        lastStartId = startId
        val action = intent.action
        val command = intent.getStringExtra("command")

        // Toggles through the same methods the app uses, then rebuilds the notification so its
        // icon matches the new state.
        if ("action_toggle_pause_noti" == action) {
            if (mediaPlayer != null) {
                try {
                    if (isPlaying) {
                        pausePlayback()
                    } else {
                        startPlayback()
                    }
                    showNotification()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if ("action_next" == action) {
            playNext()
        } else if ("action_previous" == action) {
            try {
                // Sequential playback with playingIndex 0 gives prevIndex -1, so the first item
                // starts over; with repeat-one prevIndex equals the current index.
                computeNextIndex()
                playingIndex = if (prevIndex == -1) 0 else prevIndex
                // In shuffle the history top was just taken as the previous item, so it is popped
                // to stop the next step back landing on it again.
                if (isShuffling && prevIndex != -1) previousStack?.pop()
                currentPath = playlist!![playingIndex]
                releasePlayer()
                playFile(currentPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if ("video.player.music.action_close" == action) {
            stopAndRelease(true)
        }

        // Not restarted by the system after being killed; a new start command is needed.
        return Service.START_NOT_STICKY
    }

    /**
     * Holds the service monitor, the same lock as stopAndRelease, so pause cannot interleave with
     * release; it does nothing unless the player is prepared and actually playing.
     */
    fun pausePlayback() {
        synchronized(this) {
            if (!isPlayerActive) return
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                playerState = 4
                isPlaying = false
            }

        }
    }

    /**
     * Starts only a prepared, paused or completed player, yet asks for audio focus in any case.
     */
    fun startPlayback() {
        synchronized(this) {
            if (isPlayerActive) {
                mediaPlayer!!.start()
                playerState = 3
                isPlaying = true
            }
            // Request audio focus
            setAudioFocus(true)
        }
    }

    /**
     * hasAudioFocus keeps requests and releases paired: a second request while focus is held is
     * skipped, and the flag is set only when the request is granted.
     */
    fun setAudioFocus(focus: Boolean) {
        if (audioManager == null) return
        if (focus) {
            if (!hasAudioFocus) {
                val result = audioManager!!.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioManager!!.setParameters("bgm_state=true;")
                    hasAudioFocus = true
                }
            }
        } else {
            if (hasAudioFocus) {
                audioManager!!.abandonAudioFocus(focusListener)
                audioManager!!.setParameters("bgm_state=false;")
                hasAudioFocus = false
            }
        }
    }

    /**
     * Stops quietly when no next item exists, such as the end of a list without repeat; the index
     * and path are updated before the old player is released and the new one built.
     */
    fun playNext() {
        try {
            computeNextIndex()

            if (nextIndex == -1)
                return

            // The shuffle history holds the items played before the current one.
            if (isShuffling) previousStack?.push(playingIndex)
            playingIndex = nextIndex
            currentPath = playlist!![playingIndex]
            releasePlayer()
            playFile(currentPath)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Both indices start at -1, so a null playlist or any exception leaves no next and no previous
     * item.
     */
    fun computeNextIndex() {
        try {
            nextIndex = -1
            prevIndex = -1

            if (playlist == null)
                return

            val currentQueueSize = playlist!!.size
            // Shuffle with two or fewer items is switched off for good, since the only candidate
            // would be fixed.
            isShuffling = isShuffling && currentQueueSize > 2

            val shufflingOn = isShuffling

            if (repeatMode == 1) {
                nextIndex = playingIndex
                prevIndex = nextIndex
            } else if (shufflingOn) {

                // Compute previous
                if (!previousStack!!.isEmpty()) {
                    prevIndex = previousStack!!.peek()
                    // Discards history entries that no longer fit a shorter playlist until a valid
                    // one or an empty stack is left.
                    while (prevIndex < 0 || prevIndex >= playlist!!.size) {
                        previousStack!!.removeAt(previousStack!!.size - 1)
                        if (previousStack!!.isEmpty()) {
                            prevIndex = -1
                            break
                        }
                        prevIndex = previousStack!!.peek()
                    }
                }

                // Compute next
                if (previousStack!!.size + 1 == currentQueueSize) {
                    if (repeatMode == 0) {
                        nextIndex = -1
                        return
                    } else {
                        previousStack!!.clear()
                        random = Random(System.currentTimeMillis())
                    }
                }

                if (random == null) {
                    random = Random(System.currentTimeMillis())
                }

                // Draws until it hits a position that is neither current nor in the history; with
                // 4 items, current 1 and history [2, 0], only 3 qualifies.
                do {
                    nextIndex = random!!.nextInt(currentQueueSize)
                } while (nextIndex == playingIndex || previousStack!!.contains(nextIndex))

            } else {

                // Compute previous
                if (playingIndex > 0) {
                    prevIndex = playingIndex - 1
                }

                // Compute next
                if (playingIndex + 1 < currentQueueSize) {
                    nextIndex = playingIndex + 1
                } else if (repeatMode != 0) {
                    nextIndex = 0
                }
            }

        } catch (e: Exception) {
            return
        }
    }

    /**
     * Both accessors return -1 when no player exists; the save handler then fails its 5 s check
     * and skips the database.
     */
    fun getCurrentPosition(): Long {
        return if (mediaPlayer != null)
            mediaPlayer!!.currentPosition
        else
            -1L
    }

    fun getDuration(): Long {
        return if (mediaPlayer != null)
            mediaPlayer!!.duration
        else
            -1L
    }

    fun getCurrentTitle(): String? {
        synchronized(this) {
            return if (mediaPlayer != null) FileActions.getNameFromPath(mediaPlayer!!.dataSource) else null
        }
    }


    /**
     * Used before switching tracks; unlike stopAndRelease it leaves the service running.
     */
    fun releasePlayer() {
        try {
            mediaPlayer?.apply {
                reset()
                release()
                playerState = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Marks the player prepared first, since startPlayback starts it only when isPlayerActive.
     */
    private val preparedListener = IMediaPlayer.OnPreparedListener { mp ->
        playerState = 2
        startPlayback()
    }

    /**
     * Uses the autoPlayNextVideo preference, not the autoPlayEnabled field.
     */
    private val completionListener = IMediaPlayer.OnCompletionListener {
        playerState = 5

        try {
            val autoPlay = PreferenceUtils.getInstance(this).autoPlayNextVideo

            if (!autoPlay) {
                stopAndRelease(true)
                return@OnCompletionListener
            }

            // Repeat-one and shuffle leave the next item to computeNextIndex, also after the last
            // item.
            if (playingIndex == playlist!!.size - 1 && repeatMode != 1 && !isShuffling) {
                if (repeatMode == 2) {
                    // Repeat-all on the last item: playingIndex -1 makes the sequential next index
                    // 0, and the fresh history starts a new round.
                    playingIndex = -1
                    prevIndex = -1
                    nextIndex = -1
                    previousStack = Stack()
                    playNext()
                } else
                    stopAndRelease(true)
            } else {
                playNext()
                // Shuffle without repeat ends once every item has been played.
                if (nextIndex == -1) stopAndRelease(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Records the error state, which keeps pause and start away from the player, and returns true
     * to report the error as handled.
     */
    private val errorListener = IMediaPlayer.OnErrorListener { mp, what, extra ->
        playerState = -1
        true
    }

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Pause current playback
            if (intent.action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY, ignoreCase = true)) {
                pausePlayback()
            }
        }
    }

    /**
     * Stops the service with the latest start id; when closeLibrary is true it also calls
     * native_profileEnd on the player library.
     */
    @Synchronized
    fun stopAndRelease(closeLibrary: Boolean) {
        try {
            mediaPlayer?.apply {
                stop()
                release()
                playerState = 0
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        stopSelf(lastStartId)
        try {
            if (closeLibrary)
                IjkMediaPlayer.native_profileEnd()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Whether a player exists and has left the error, idle and preparing states

    val isPlayerActive: Boolean
        get() = (mediaPlayer != null && playerState != -1
                && playerState != 0
                && playerState != 1)


    // Media Player - methods and extended helper functions

    fun playFile(path: String?) {
        // Always builds a new player; callers release the previous one first.
        try {
            mediaPlayer = IjkMediaPlayer()
            IjkMediaPlayer.native_setLogLevel(8)

            // Look up the decoder saved for this video
            val decoder: Int = if (path != null) {
                // The decoder saved for this path; 0 when there is no row.
                AppDatabase.getInstance(this).videoDao().getDecoder(path)
            } else
                0
            // The decoder value stored for this path decides the last option flag; any value other
            // than 1 passes true.
            PlayerHelpers.setPlayerOptions(mediaPlayer as IjkMediaPlayer, true, decoder != 1)


            val url = Uri.parse(path)
            mediaPlayer!!.setDataSource(this, url, null)
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.prepareAsync()
            // State 1 keeps isPlayerActive false until preparedListener fires.
            playerState = 1
            // A null playlist makes attachPlayer keep the queue, index, history and modes,
            // changing only the player, listeners and notification.
            attachPlayer(mediaPlayer!!, -1, null, null, -1, -1, false, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Installs this service's listeners on any player handed in, then takes playlist state only
     * when playlist is non-null; it ends by posting the notification and requesting audio focus.
     */
    fun attachPlayer(mediaPlayer: IMediaPlayer?,
                     playerState: Int,
                     previousStack: Stack<Int>?,
                     playlist: ArrayList<String>?,
                     playingIndex: Int,
                     repeatMode: Int,
                     isShuffling: Boolean,
                     currentPath: String?) {
        this.mediaPlayer = mediaPlayer
        mediaPlayer!!.setOnPreparedListener(preparedListener)
        mediaPlayer.setOnCompletionListener(completionListener)
        mediaPlayer.setOnErrorListener(errorListener)
        // Read from the player, so a player already running when handed over is seen as playing.
        isPlaying = mediaPlayer.isPlaying
        if (playlist != null) {
            this.playerState = playerState
            this.playlist = playlist
            this.playingIndex = playingIndex
            this.previousStack = previousStack
            this.repeatMode = repeatMode
            this.isShuffling = isShuffling
            this.currentPath = currentPath
        }

        showNotification()
        setAudioFocus(true)
    }

    fun showNotification() {
        try {
            val close = "video.player.music.action_close"
            val contentViewBig = RemoteViews(packageName, R.layout.lay_vid_notification_expanded)
            val contentViewSmall = RemoteViews(packageName, R.layout.lay_vid_notification)

            contentViewSmall.setImageViewResource(R.id.albumArt, R.drawable.music_default)
            contentViewBig.setImageViewResource(R.id.albumArt, R.drawable.music_default)

            val trackName = getCurrentTitle()
            contentViewSmall.setTextViewText(R.id.trackname, (getCurrentTitle()))
            contentViewBig.setTextViewText(R.id.txt_title, trackName)

            val playDrawable = if (isPlaying) R.drawable.pause_white else R.drawable.play_arrow_black_24dp
            contentViewSmall.setImageViewResource(R.id.play_pause, playDrawable)
            contentViewBig.setImageViewResource(R.id.play_pause, playDrawable)


            // All PendingIntents share request code 0; the differing actions keep them distinct,
            // so each button fires its own command.
            val playPrevious = Intent("action_previous")
            val playNext = Intent("action_next")
            val playPause = Intent("action_toggle_pause_noti")

            val componentName = ComponentName(this, VideoPlaybackService::class.java)

            playPause.component = componentName
            contentViewSmall.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, playPause, PendingIntent.FLAG_IMMUTABLE))
            contentViewBig.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, playPause, PendingIntent.FLAG_IMMUTABLE))

            playPrevious.component = componentName
            // Only the expanded layout has a previous button.
            contentViewBig.setOnClickPendingIntent(R.id.previous, PendingIntent.getService(this, 0, playPrevious, PendingIntent.FLAG_IMMUTABLE))

            playNext.component = componentName
            contentViewSmall.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, playNext, PendingIntent.FLAG_IMMUTABLE))
            contentViewBig.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, playNext, PendingIntent.FLAG_IMMUTABLE))


            val notIntentClose = Intent((close))
            notIntentClose.component = componentName
            contentViewSmall.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, notIntentClose, PendingIntent.FLAG_IMMUTABLE))
            contentViewBig.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, notIntentClose, PendingIntent.FLAG_IMMUTABLE))

            var builder: Notification.Builder? = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = ensureNotificationChannel()
                builder = Notification.Builder(this, channelId)
            }
            else {
                builder = Notification.Builder(this)
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(false)
                    .setOngoing(true)

            val intent = Intent(this, VideoActivity::class.java)
            val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            contentViewSmall.setOnClickPendingIntent(R.id.content, contentIntent)
            contentViewBig.setOnClickPendingIntent(R.id.content, contentIntent)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
            val notification = builder.build()
            notification.contentView = contentViewSmall
            notification.bigContentView = contentViewBig

            // Promotes the service to foreground with fixed id 2, so each call replaces the same
            // notification instead of adding one.
            startForeground(2, notification)
        } catch (e: NoSuchMethodError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }
}
