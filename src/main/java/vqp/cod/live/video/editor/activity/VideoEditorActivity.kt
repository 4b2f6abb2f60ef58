/*
 * Loads one video into an embedded IJK player view and lets the user mark a start and an end
 * point. It then cuts either an audio track (MP3 or WAV) or a video clip out of that range with
 * ffmpeg. The bounds live in trimStartMs and trimEndMs, and each path that changes them also
 * updates the timeline handles, the start and end labels and, for the end, the player's stop time.
 * These paths are the nudge helpers, the trim buttons and the timeline delegate. Extraction needs
 * a bound CmdService: startExtraction builds an ffmpeg argument list, runs a CommandTask on a new
 * thread and marks the service busy. Progress comes back through the static CmdService.listener,
 * and completion arrives as the EventBus string "ffmpeg_excte". onCreate runs SDpermissionReq
 * last, so the video loads only once storage access exists and the player view is in place.
 */
package vqp.cod.live.video.editor.activity

import android.content.ComponentName
import android.content.DialogInterface
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.Toolbar

import com.admob.ads.CmdService
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer
import com.cmd.runner.CommandCallback
import com.cmd.runner.CommandTask
import com.cmd.runner.ServiceUtils
import com.cmd.runner.TaskRunner

import app.constants.ViewIds
import app.audio.cutter.MusicTrimmedFragment
import app.filebrowser.AdLoader
import app.filebrowser.FileUtils
import app.filebrowser.SongActions
import app.files.FileActions
import video.editor.playback.PlaybackHandler
import app.folderbrowser.TrimmedVideosFragment
import app.video.view.VideoPlayerView

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Objects

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pub.devrel.easypermissions.AfterPermissionGranted

import vqp.cod.live.R
import vqp.cod.live.activity.PermissionActivityWithEventBus
import vqp.cod.live.video.editor.vidTimeLine
import vqp.cod.live.widgets.RepeatingImageButton

/**
 * The activity itself implements the service connection, player prepare and play/pause callbacks,
 * view clicks, repeat-button and spinner callbacks. Every listener set in onCreate therefore
 * points back at this one object, and the click handlers switch on view ids.
 */
class VideoEditorActivity : PermissionActivityWithEventBus(), ServiceConnection,
    IMediaPlayer.OnPreparedListener, View.OnClickListener, RepeatingImageButton.RepeatListener,
    AdapterView.OnItemSelectedListener, IMediaPlayer.OnPlayPauseListener {
    /** Are we playing? */
    var isPlaying = false

    /** Are we user-seeking? */
    var isTrackingTouch = false

    /** The background service we'll be talking to. */
    private var serviceBinding: ServiceUtils.ServiceToken? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. While it is null,
     * startExtraction binds the service instead of running a job.
     */
    var cmdService: CmdService? = null
    /**
     * Created in onCreate and placed in player_surface_frame. The nudge, seek and playback helpers
     * dereference it with !!, so they may only run after onCreate has built it.
     */
    internal var playerView: VideoPlayerView? = null

    /** Video editor progress message. */
    internal val progressMessage = 58

    /** Handler message removed when playback pauses. */
    internal val playbackMessage = 2

    /** The last time a seek was made-- used for preventing too many seeks. */
    private var lastSeekTime:Long = 0

    /** The total duration of the video. */
    private var durationMs:Long = 0

    /** The starting position of the subclip, in ms. */
    private var trimStartMs:Long = 0

    /** The ending position of the subclip, in ms. */
    private var trimEndMs:Long = 0

    /** Value of Audio versus Video section. */
    private var isAudioMode = true

    /** Output audio format and ffmpeg options for video output. */
    private var audioFormat:String? = "MP3"
    /**
     * Used instead of the audio flags when isAudioMode is false. Spinner position 0 sets it back
     * to stream copy, and any other position sets it to "-f" followed by that format name.
     */
    private var videoArgs = "-vcodec copy"
    /**
     * Built by startExtraction from the output folder, the filename field and an extension. It is
     * read again when the finished file's folder is scanned in onMessageEvent or in the
     * openPercentage == 100 branch.
     */
    private var outputPath:String? = null

    /** Is the video prepared for playing yet? */
    private var isPrepared = false

    /** The last requested seek position, until the player has caught up with it. */
    private var savedSeekPosition:Long = -1

    /** The position of the player when the last seek was requested. */
    private var savedPlayerPosition:Long = -1
    /**
     * Built in onCreate on the main looper with PlaybackHandler(this) as its callback.
     * progressMessage is re-posted 300 ms later from onStart and from each play/pause change, and
     * playbackMessage is removed on pause and on destroy.
     */
    internal var handler:Handler? = null
    /**
     * Records whether playback was running when a seek-bar or timeline drag began. The end of the
     * drag restarts playback when it is set, and onStart also starts the player when it is still
     * set.
     */
    private var resumeAfterSeek = false

    /** Last time the video seek was set. */
    private var lastSeekClockMs:Long = 0

    /** Last position the video seek was set to. */
    private var lastSeekPosition = 0f

    /** True if there was a video file loaded. */
    private var hasMedia = false

    /**
     * Input path
     */
    private var inputPath:String? = null
    /**
     * Filled from the "paths" intent extra. Only element 0 is used, as inputPath.
     */
    private var inputPaths:ArrayList<String>? = null

    /**
     * Chosen operation to perform
     */
    private var operation = 0

    /**
     * Minimum amount of time in ms to allow between two scrub based seek operations.
     */
    private val seekThrottleMs = 100

    /**
     * Repeat interval for the repeating buttons.
     */
    private val repeatIntervalMs = 20
    /**
     * Backing list for the format spinner. populateFormats rebuilds it and onItemSelected indexes
     * it by spinner position, so the two must stay in the same order.
     */
    private val formats = ArrayList<String>()

    /**
     * Called directly at the end of onCreate, and again by EasyPermissions once STORAGE_REQUEST is
     * granted. With permission it loads inputPath and a banner ad, and any exception is only
     * printed. Without permission it asks for it, so the video loads only on the later callback.
     */
    @AfterPermissionGranted(STORAGE_REQUEST)
    @Keep
    private fun SDpermissionReq() {
        if (hasStoragePermission()) {
            try {
                loadVideo(inputPath)
                AdLoader.loadBannerAd(
                    this,
                    findViewById<View>(ViewIds.linearlayout_ad) as LinearLayout, false,
                    true, true, null
                )
            } catch (e1:Exception) {
                e1.printStackTrace()
            }
        } else // Ask for one permission
            requestStoragePermission()
    }

    /**
     * A held repeat button calls this on each repeat. Each repeat moves the matching bound by one
     * second, using the same id-to-helper mapping that onClick uses for single taps.
     */
    override fun onRepeat(view:View, duration:Long, repeatCount:Int) {
        when (view.id) {
            R.id.btn_rpt_left_max   -> nudgeTrimStartForward()
            R.id.btn_rpt_left_min   -> nudgeTrimStartBack()
            R.id.btn_rpt_rght_max   -> nudgeTrimEndForward()
            R.id.btn_rpt_rght_min   -> nudgeTrimEndBack()
            else->{

            }
        }
    }

    /**
     * Rebuilds the spinner and also resets the chosen value to the first entry, MP3 or stream
     * copy, so the stored format matches the spinner's starting selection. The activity is
     * re-registered as the selection listener each time.
     */
    private fun populateFormats(isAudio:Boolean) {
        formats.clear()
        if (isAudio) {
            formats.add("MP3")
            formats.add("WAV")
            audioFormat = "MP3"
        } else {
            // The video list holds a single default entry, so position 0 maps back to "-vcodec
            // copy" in onItemSelected.
            formats.add(getString(R.string.defaulto))
            videoArgs = "-vcodec copy"
        }
        val adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item,
            formats
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(ViewIds.spinner_format)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this
    }

    /**
     * Moves the start one second later only if more than one second would still remain before the
     * end. With start 5000 and end 7000 the candidate 6000 leaves a 1000 ms gap, which is not
     * greater than 1000, so nothing changes. The left handle is set to start / duration, for
     * example 6000 / 60000 = 0.1.
     */
    private fun nudgeTrimStartForward() {
        val newStartTimeOffset = trimStartMs + 1000
        if (trimEndMs - newStartTimeOffset > 1000) {
            trimStartMs = newStartTimeOffset
            val startText = findViewById<TextView>(ViewIds.txt_start)
            startText.text = formatTime((trimStartMs / 1000).toInt())
            val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
            timeLine.setProgressLeft(trimStartMs.toFloat() / durationMs)
        }
    }

    /**
     * Moves the start one second earlier but never below zero. From 500 the candidate is -500, so
     * the move is refused and the start stays at 500.
     */
    private fun nudgeTrimStartBack() {
        val newStartTimeOffset = trimStartMs - 1000
        if (newStartTimeOffset >= 0) {
            trimStartMs = newStartTimeOffset
            val startText = findViewById<TextView>(ViewIds.txt_start)
            startText.text = formatTime((trimStartMs / 1000).toInt())
            val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
            timeLine.setProgressLeft(trimStartMs.toFloat() / durationMs)
        }
    }

    /**
     * Moves the end one second later while it stays within the duration. With duration 10500 and
     * end 10000, the candidate 11000 is refused. On success the player's stop time follows the new
     * end.
     */
    private fun nudgeTrimEndForward() {
        val newEndTimeOffset = trimEndMs + 1000
        if (newEndTimeOffset <= durationMs) {
            trimEndMs = newEndTimeOffset
            val endText = findViewById<TextView>(ViewIds.txt_end)
            endText.text = formatTime((trimEndMs / 1000).toInt())
            playerView!!.setStopTime(trimEndMs)
            val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
            timeLine.setProgressRight(trimEndMs.toFloat() / durationMs)
        }
    }

    /**
     * Moves the end one second earlier only while it stays strictly after the start. The player
     * stop time and the right handle follow the new end.
     */
    private fun nudgeTrimEndBack() {
        val newEndTimeOffset = trimEndMs - 1000
        if (newEndTimeOffset > trimStartMs) {
            trimEndMs = newEndTimeOffset
            val endText = findViewById<TextView>(ViewIds.txt_end)
            endText.text = formatTime((trimEndMs / 1000).toInt())
            playerView!!.setStopTime(trimEndMs)
            val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
            timeLine.setProgressRight(trimEndMs.toFloat() / durationMs)
        }
    }

    /**
     * Runs a chain of guards before launching an ffmpeg job. converted is true only when the user
     * has already confirmed an overwrite, which skips the exists check below. Without loaded
     * media, it loads the path the bound service reports as current and returns without
     * extracting.
     */
    private fun startExtraction(converted:Boolean) {
        if (!hasMedia) {
            if (cmdService != null) {
                inputPath = cmdService!!.currentPath
                loadVideo(inputPath)
            }
            return
        }
        // A null and an empty filename both show the same toast and stop here.
        if (findViewById<AppCompatEditText>(ViewIds.filename).text == null) {
            Toast.makeText(this, R.string.fieldsempty, Toast.LENGTH_LONG).show()
            return
        } else if (findViewById<AppCompatEditText>(ViewIds.filename).text!!.isEmpty()) {
            Toast.makeText(this, R.string.fieldsempty, Toast.LENGTH_LONG).show()
            return
        }

        // Pause the video if it's playing
        pausePlayback()
        // Both output folders are created whenever they are missing, whichever mode is active.
        val audioDirectory = FileUtils.audioDirectory
        if (!File(audioDirectory).exists()) {
            File(audioDirectory).mkdirs()
        }

        val videoDirectory = FileUtils.videoDirectory
        if (!File(videoDirectory).exists()) {
            File(videoDirectory).mkdirs()
        }
        // The clip must be longer than four seconds. Start 10000 with end 14000 gives exactly 4000
        // and is refused.
        if (trimEndMs - trimStartMs <= 4000) {
            Toast.makeText(
                this,
                R.string.filesmal,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // If the service is busy and reports 100 percent, its finished job is acknowledged
        // instead: the service is reset, the output folder is scanned and "ffmpeg_excte" is posted
        // so onMessageEvent refreshes the screen. If it is busy below 100, the dialog's OK resets
        // the service through ConfirmListener(0). If there is no service yet, binding starts, and
        // onServiceConnected later clicks the extract button, which re-enters this method.
        if (cmdService != null) {
            if (cmdService!!.isProcessing) {
                if (cmdService!!.openPercentage == 100) {
                    cmdService!!.reset()
                    SongActions.scanAudioFilesInFolder(
                        this,
                        File(
                            outputPath
                        )
                    )
                    EventBus.getDefault().post("ffmpeg_excte")
                    es.dmoral.toasty.Toasty.normal(this, "scanning").show()
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.operation_progrs))
                    builder.setMessage(getString(R.string.cancel_task))
                    builder.setPositiveButton(android.R.string.ok,
                        ConfirmListener(0,
                            this@VideoEditorActivity
                        )
                    )
                    builder.setNegativeButton(android.R.string.cancel, CancelListener.DEFAULT)
                    val alert = builder.create()
                    alert.show()
                }
            } else {
                // Audio output is folder/name.format, for example ".../clip.MP3". Video output
                // reuses the input file's extension. The trim drops leading and trailing
                // characters at or below a space.
                outputPath = if (isAudioMode) {
                    audioDirectory + File.separator + findViewById<AppCompatEditText>(ViewIds.filename).text.toString()
                        .trim { it <= ' ' } + "." + audioFormat
                } else {
                    videoDirectory + File.separator + findViewById<AppCompatEditText>(ViewIds.filename).text.toString()
                        .trim { it <= ' ' } + "." + FileActions.getFileExtension(inputPath)
                }
                // An existing file is confirmed once. Overwrite calls startExtraction(true), which
                // passes this check.
                if (File(outputPath).exists() && !converted) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.warnig))
                    builder.setMessage(getString(R.string.file_exist))
                    builder.setPositiveButton(R.string.overwrite, ConfirmListener(1, this))
                    builder.setNegativeButton(android.R.string.cancel, CancelListener.DISMISS)
                    val alert = builder.create()
                    alert.show()
                    return
                }
                // For MP3 mode with start 65000 and end 125000, this gives "-vn -f MP3 -ss
                // 00:01:05 -t 00:01:00". Sub-second parts are cut off by the integer division.
                val flags = StringBuilder()
                flags.append(if (isAudioMode) "-vn -f $audioFormat" else videoArgs)
                flags.append(" -ss ").append(formatTime(trimStartMs.toInt() / 1000))
                flags.append(" -t ").append(formatTime((trimEndMs - trimStartMs).toInt() / 1000))
                val service = cmdService!!
                val command = flags.toString()
                val input = inputPath
                val output = outputPath
                val duration = (trimEndMs - trimStartMs).toInt() / 1000
                if (service.isProcessing) {
                    Toast.makeText(service, R.string.operation_progrs, Toast.LENGTH_LONG).show()
                } else {
                    // The service is marked busy and given the input before the file check. The
                    // not-found branch clears the busy flag again.
                    service.duration = duration
                    service.isProcessing = true
                    service.currentPath = input
                    val ffCmd = service.ffCmd
                    Objects.requireNonNull(ffCmd)
                    val options = ArrayList<String>()
                    val inputs = ArrayList<String>()
                    // A removed input frees the service again and is only reported.
                    if (!File(input).exists()) {
                        service.isProcessing = false
                        Toast.makeText(this, R.string.filenotfound, Toast.LENGTH_LONG).show()
                        return
                    }
                    inputs.add(input!!)
                    options.add("-y")
                    // The option string is split on single spaces after "-y". The example above
                    // becomes eight tokens, and empty trailing pieces are dropped.
                    if (!TextUtils.isEmpty(command)) {
                        Collections.addAll(
                            options,
                            *command.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        )
                    }
                    if (TextUtils.isEmpty(output)) {
                        throw RuntimeException("empty path")
                    }
                    if (inputs.isEmpty()) {
                        throw RuntimeException("input path not specified")
                    }
                    if (TextUtils.isEmpty(output)) {
                        throw RuntimeException("output  path not specified")
                    }
                    // ffmpeg arguments: every input behind "-i", then the options, then the output path
                    val commandLine = ArrayList<String>()
                    for (path in inputs) {
                        commandLine.add("-i")
                        commandLine.add(path)
                    }
                    for (option in options) {
                        commandLine.add(option)
                    }
                    commandLine.add(output!!)
                    // The task runs on a plain new thread. CommandCallback receives the service
                    // and the output path.
                    val task = CommandTask(commandLine, output, ffCmd)
                    val callback = CommandCallback(service, output)
                    val runnable = TaskRunner(task, callback).runnable
                    Thread(runnable).start()
                    // Any pending message 9 on the service handler is removed before a new one is
                    // queued 200 ms later, so only one is outstanding at a time.
                    val message = service.handler.obtainMessage(9)
                    service.handler.removeMessages(9)
                    service.handler.sendMessageDelayed(message, 200L)
                    service.onTaskStarted()
                }
                // The spinner shown here is hidden again by the progress listener at 100 percent
                // or by onMessageEvent.
                val loading = findViewById<ProgressBar>(ViewIds.loading)
                loading.visibility = View.VISIBLE
            }
        } else serviceBinding = ServiceUtils.bindToService(this, this)
    }

    /**
     * Single clicks route to the trim, nudge, skip, play and extract actions. The seek bar's
     * progress is in milliseconds because its max is the duration.
     */
    override fun onClick(v:View) {
        when (v.id) {
            // Sets the start to the seek bar position. This branch does not compare it against the
            // current end.
            R.id.trim_left          -> {
                val cur = findViewById<AppCompatSeekBar>(ViewIds.seek_bar).progress.toLong()
                if (cur >= 0) {
                    trimStartMs = cur
                    val startText = findViewById<TextView>(ViewIds.txt_start)
                    startText.text = formatTime((trimStartMs / 1000).toInt())
                    val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
                    timeLine.setProgressLeft(trimStartMs.toFloat() / durationMs)
                }
            }
            // Accepts the seek bar position as the new end only when it lies after the start and
            // within the duration.
            R.id.trim_right         -> {
                val cur = findViewById<AppCompatSeekBar>(ViewIds.seek_bar).progress.toLong()
                if (cur > trimStartMs && cur <= durationMs) {
                    trimEndMs = cur
                    val endText = findViewById<TextView>(ViewIds.txt_end)
                    endText.text = formatTime((trimEndMs / 1000).toInt())
                    playerView!!.setStopTime(trimEndMs)
                    val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
                    timeLine.setProgressRight(trimEndMs.toFloat() / durationMs)
                }
            }
            R.id.btn_rpt_left_min   -> nudgeTrimStartBack()
            R.id.btn_rpt_left_max   -> nudgeTrimStartForward()
            R.id.btn_rpt_rght_min   -> nudgeTrimEndBack()
            R.id.btn_rpt_rght_max   -> nudgeTrimEndForward()
            R.id.btn_xtrct          -> startExtraction(false)
            // Skips back ten seconds, then refreshes the seek bar right away instead of waiting
            // for the next progress tick.
            R.id.rew_imgbtn         -> {
                skipBy(-10000)
                updateProgress()
            }
            R.id.ffwd_imgbtn        -> {
                skipBy(10000)
                updateProgress()
            }
            // Before starting, a nonzero start bound pulls the position into range. A position
            // before the start seeks to the start, and one past the end seeks to two seconds
            // before the end. With start 0 no repositioning happens. A missing view or player
            // makes the click do nothing.
            R.id.player_overlay_play-> {
                if (playerView == null || playerView!!.getmMediaPlayer() == null)
                    return
                if (isPlaying) {
                    pausePlayback()
                } else {
                    try {
                        if (trimStartMs > 0) {
                            val position = playerView!!.currentPosition
                            if (position < trimStartMs) {
                                seekTo(trimStartMs)
                            } else if (position > trimEndMs) {
                                seekTo(trimEndMs - 2000)
                            }
                        }
                    } catch (e1:Throwable) {
                        e1.printStackTrace()
                    }
                    startPlayback()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(icicle:Bundle?) {
        // The order of steps matters: layout, toolbar, intent, native libraries, handler, formats,
        // listeners, player view, and the permission-gated load last, because loadVideo needs the
        // player view.
        super.onCreate(icicle)
        setContentView(R.layout.act_videoedit)
        val toolbar= findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.elevation = 0f
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val intent = intent
        val extras = intent.extras
        // With extras, a missing paths list finishes the activity. Without extras the service is
        // bound instead and inputPath stays null, so the initial load does nothing.
        // onServiceConnected's click then loads the service's current path through
        // startExtraction.
        if (extras != null) {
            inputPaths = getIntent().getStringArrayListExtra("paths")
            operation = extras.getInt("oprtn")
            inputPath = if (inputPaths != null) inputPaths!![0]
                            else
                                null
            if (inputPath == null) {
                finish()
            }
        } else
            serviceBinding = ServiceUtils.bindToService(this, this)

        IjkMediaPlayer.loadLibraries(null)
        IjkMediaPlayer.native_profileBegin("libreyalp.so")
        handler = Handler(mainLooper, PlaybackHandler(this))
        // Operation 680 fills the audio formats and any other value fills the video list. Only 681
        // also switches to video mode and the video output folder.
        populateFormats(operation == 680)
        if (operation == 681) {
            val outputText =
                findViewById<TextView>(ViewIds.txt_output)
            outputText.text = FileUtils.videoDirectory
            isAudioMode = false
        }

        findViewById<AppCompatImageButton>(ViewIds.trim_left).setOnClickListener(this)
        findViewById<AppCompatImageButton>(ViewIds.trim_right).setOnClickListener(this)
        // The four repeat buttons share click and repeat handling with this activity and repeat
        // every repeatIntervalMs (20 ms).
        var btn = findViewById<RepeatingImageButton>(ViewIds.btn_rpt_left_min)
        btn.setOnClickListener(this)
        btn.repeatListener = this
        btn.repeatInterval = repeatIntervalMs.toLong()
        btn = findViewById(ViewIds.btn_rpt_left_max)
        btn.setOnClickListener(this)
        btn.repeatListener = this
        btn.repeatInterval = repeatIntervalMs.toLong()
        btn = findViewById(ViewIds.btn_rpt_rght_min)
        btn.setOnClickListener(this)
        btn.repeatListener = this
        btn.repeatInterval = repeatIntervalMs.toLong()
        btn = findViewById(ViewIds.btn_rpt_rght_max)
        btn.setOnClickListener(this)
        btn.repeatListener = this
        btn.repeatInterval = repeatIntervalMs.toLong()
        findViewById<AppCompatImageButton>(ViewIds.player_overlay_play).setOnClickListener(this)
        findViewById<AppCompatImageButton>(ViewIds.rew_imgbtn).setOnClickListener(this)
        findViewById<AppCompatImageButton>(ViewIds.ffwd_imgbtn).setOnClickListener(this)
        findViewById<AppCompatButton>(ViewIds.btn_xtrct).setOnClickListener(
            this
        )
        // The timeline reports handle positions as fractions of the duration. Each callback
        // multiplies the fraction by durationMs to get milliseconds.
        val timeLine = findViewById<vidTimeLine>(ViewIds.video_timeline)
        timeLine.setDelegate(object :vidTimeLine.Delegate {
            // With duration 60000 and progress 0.25 the offset is 15000, which moves the seek bar.
            // Only the right handle also changes the end and the stop time. The final seek here is
            // throttled by repeatIntervalMs (20 ms), then playback resumes if it was running.
            override fun onTrackingStopped(leftProgress:Boolean, progress:Float) {
                val newSeekOffset = (durationMs * progress).toLong()
                val seekBar = findViewById<AppCompatSeekBar>(ViewIds.seek_bar)
                seekBar.progress = newSeekOffset.toInt()
                if (!leftProgress) {
                    trimEndMs = newSeekOffset
                    playerView!!.setStopTime(newSeekOffset)
                }
                val time = System.currentTimeMillis()
                if (isPrepared && lastSeekTime + repeatIntervalMs < time) {
                    seekTo(newSeekOffset)
                    lastSeekTime = System.currentTimeMillis()
                }
                if (resumeAfterSeek) {
                    resumeAfterSeek = false
                    startPlayback()
                }
            }

            // Remembers whether playback was running and pauses while a handle is dragged.
            override fun onTrackingStarted() {
                resumeAfterSeek = isPlaying
                pausePlayback()
            }

            // Dragging the left handle sets the start and previews that frame, with at most one
            // seek per seekThrottleMs (100 ms).
            override fun onLeftProgressChanged(progress:Float) {
                trimStartMs = (durationMs * progress).toLong()
                val newSeekOffset = trimStartMs
                val time = System.currentTimeMillis()
                if (isPrepared && lastSeekTime + seekThrottleMs < time) {
                    seekTo(newSeekOffset)
                    lastSeekTime = System.currentTimeMillis()
                }
                val startText = findViewById<TextView>(ViewIds.txt_start)
                startText.text = formatTime((trimStartMs / 1000).toInt())
            }

            // Dragging the right handle sets the end and the stop time, with previews throttled
            // the same way as the left handle.
            override fun onRightProgressChanged(progress:Float) {
                trimEndMs = (durationMs * progress).toLong()
                val newSeekOffset = trimEndMs
                playerView!!.setStopTime(trimEndMs)
                val time = System.currentTimeMillis()
                if (isPrepared && lastSeekTime + seekThrottleMs < time) {
                    seekTo(newSeekOffset)
                    lastSeekTime = System.currentTimeMillis()
                }
                val endText =
                    findViewById<TextView>(ViewIds.txt_end)
                endText.text = formatTime((trimEndMs / 1000).toInt())
            }

        })

        val seek = findViewById<AppCompatSeekBar>(ViewIds.seek_bar)
        // The time label follows every change. Only user drags seek, and at most once per 100 ms
        // while the player is prepared.
        seek.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar:SeekBar,
                progress:Int,
                fromUser:Boolean
            ) {
                val time = System.currentTimeMillis()
                if (progress >= 0) {
                    findViewById<TextView>(
                        ViewIds.player_overlay_time
                    ).text = app.util.PlayerHelpers.formatDuration(
                        progress
                    )
                }
                if (fromUser && isPrepared && lastSeekTime + seekThrottleMs < time) {
                    seekTo(progress.toLong())
                    lastSeekTime = System.currentTimeMillis()
                }
            }

            // isTrackingTouch stops updateProgress from moving the thumb while the finger is down.
            override fun onStartTrackingTouch(seekBar:SeekBar) {
                isTrackingTouch = true
                resumeAfterSeek = isPlaying
                pausePlayback()
            }

            // The release seeks once more, so the last dragged position lands even if throttling
            // skipped it. This seek uses the 20 ms interval, then playback resumes if it was
            // running.
            override fun onStopTrackingTouch(seekBar:SeekBar) {
                isTrackingTouch = false
                val time = System.currentTimeMillis()
                if (isPrepared && lastSeekTime + repeatIntervalMs < time) {
                    seekTo(seekBar.progress.toLong())
                    lastSeekTime = System.currentTimeMillis()
                }
                if (resumeAfterSeek) {
                    resumeAfterSeek = false
                    startPlayback()
                }
            }

        })
        // Shows the output folder that matches the mode picked from the operation.
        val path_tv = findViewById<TextView>(ViewIds.txt_output)
        path_tv.text = if (isAudioMode) FileUtils.audioDirectory else FileUtils.videoDirectory
        val group = findViewById<RadioGroup>(ViewIds.radioGroup)
        if (!isAudioMode) group.check(R.id.radioButton_video)
        // Switching the radio button changes the mode, the output label and the format list
        // together. Any earlier format choice is therefore lost.
        group.setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group:RadioGroup, checkedId:Int) {
                // This will get the radiobutton that has changed in its check state
                val checkedRadioButton = group.findViewById<View>(checkedId) as RadioButton
                // This checks which radio button was clicked
                when (checkedId) {
                    R.id.radioButton_audio  -> {
                        val outputText =
                            findViewById<TextView>(ViewIds.txt_output)
                        outputText.text = FileUtils.audioDirectory
                        isAudioMode = true
                        populateFormats(true)
                    }
                    R.id.radioButton_video  -> {
                        val outputText1 =
                            findViewById<TextView>(ViewIds.txt_output)
                        outputText1.text = FileUtils.videoDirectory
                        isAudioMode = false
                        populateFormats(false)
                    }
                    else                    -> {
                    }
                }
            }
        })
        // Any existing child of the frame is replaced by this view. The prepare and play/pause
        // listeners are set before loading, so onPrepared can set isPrepared.
        playerView = VideoPlayerView(this)
        playerView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        val surfaceParent =
            findViewById<FrameLayout>(R.id.player_surface_frame)
        surfaceParent.removeAllViews()
        surfaceParent.addView(playerView)
        playerView?.setOnPreparedListener(this)
        playerView?.setOnPlayPauseListener(this)
        SDpermissionReq()
    }

    override fun onCreateOptionsMenu(menu:Menu):Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_mp3_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Teardown order: clear the static progress listener (only when a service is held), unbind
     * through ServiceUtils.connectionMap, stop the timeline, drop pending playback messages and
     * release the player. Exceptions are printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (cmdService != null) CmdService.listener = null
            val token = serviceBinding
            if (token != null) {
                val wrappedContext = token.wrappedContext
                val binder = ServiceUtils.connectionMap.remove(wrappedContext)
                if (binder != null) {
                    wrappedContext.unbindService(binder)
                    ServiceUtils.connectionMap.isEmpty()
                }
            }
            if (findViewById<vidTimeLine>(ViewIds.video_timeline) != null) findViewById<vidTimeLine>(
                ViewIds.video_timeline
            ).stopProgress()
            handler?.removeMessages(playbackMessage)
            releasePlayer()
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * In audio mode the stored value is the format name itself. In video mode position 0 means
     * stream copy and any other position means "-f" followed by the name.
     */
    override fun onItemSelected(
        parent:AdapterView<*>?,
        view:View?,
        position:Int,
        id:Long
    ) {
        if (isAudioMode) {
            audioFormat = formats[position]
        } else videoArgs = if (position == 0) "-vcodec copy" else "-f " + formats[position]
    }

    override fun onNothingSelected(parent:AdapterView<*>?) {}

    /**
     * During processing, Back offers hide, which finishes and leaves the task running, or cancel,
     * which resets the service; the dialog keeps the screen open. Otherwise super handles the key.
     */
    override fun onKeyDown(keyCode:Int, event:KeyEvent?):Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK   -> {
                if (cmdService != null && cmdService!!.isProcessing) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.operation_progrs))
                    builder.setPositiveButton(R.string.hide,
                        TaskDialogListener(0, this)
                    )
                    builder.setNegativeButton(R.string.cancel_task,
                        TaskDialogListener(1, this)
                    )
                    val dialog = builder.create()
                    dialog.show()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Kind 0 resets the service and so ends the running job. Kind 1 repeats startExtraction with
     * the overwrite already confirmed. The owner must be this activity.
     */
    private class ConfirmListener(private val kind:Int, private val owner:Any) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog:DialogInterface, which:Int) {
            when (kind) {
                0    -> {
                    val service = (owner as VideoEditorActivity).cmdService
                    if (service != null) {
                        service.reset()
                    }
                }
                1    -> (owner as VideoEditorActivity).startExtraction(true)
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Cancels the dialog it is clicked in.
     */
    private class CancelListener
    /**
     * DEFAULT closes the cancel-task dialog and DISMISS closes the overwrite dialog. Both kinds
     * cancel the dialog, and any other kind throws.
     */
    constructor(private val kind:Int) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog:DialogInterface, which:Int) {
            when (kind) {
                0    -> dialog.cancel()
                1    -> dialog.cancel()
                else -> throw NullPointerException()
            }
        }

        companion object {

            /**
             * These two instances are shared by every dialog that uses them.
             */
            val DEFAULT = CancelListener(0)
            val DISMISS = CancelListener(1)
        }
    }

    /**
     * Listens for clicks in a dialog.
     */
    private class TaskDialogListener(private val kind:Int, private val owner:Any) :
        DialogInterface.OnClickListener {
        /**
         * Kind 0 closes the dialog and finishes the activity, leaving the job running in the
         * service. Kind 1 resets the service, which is non-null because the dialog only appears
         * while it is processing.
         */
        override fun onClick(dialog:DialogInterface, which:Int) {
            when (kind) {
                0    -> {
                    dialog.dismiss()
                    (owner as VideoEditorActivity).finish()
                }
                1    -> {
                    val service = (owner as VideoEditorActivity).cmdService
                    service!!.reset()
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Runs on the main thread and is skipped once the activity is finishing. For "ffmpeg_excte" it
     * scans the output folder, relabels the button, hides the spinner and 700 ms later shows the
     * trimmed list for the current mode. It then posts "filedel".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(s:String?) {
        if (isFinishing)
            return
        when (s) {
            "ffmpeg_excte" -> {
                if (findViewById<AppCompatButton>(
                        ViewIds.btn_xtrct
                    ) != null) {
                    SongActions.scanAudioFilesInFolder(
                        this,
                        File(
                            outputPath
                        )
                    )
                    val extract =
                        findViewById<Button>(
                            ViewIds.btn_xtrct
                        )
                    extract.text = getString(R.string.save)
                    val loading = findViewById<ProgressBar>(ViewIds.loading)
                    loading.visibility = View.INVISIBLE
                    app.util.Helpers.delayed(700L) {
                        if (isAudioMode) MusicTrimmedFragment().show(
                            supportFragmentManager, "TRIMMEDFRAG"
                        )
                        else TrimmedVideosFragment().show(
                            supportFragmentManager, "TRIMMEDFRAG"
                        )
                    }
                    EventBus.getDefault().post("filedel")
                }
            }
        }
    }

    /**
     * Home finishes the activity. The list item opens the audio or video list by mode and still
     * falls through to super.
     */
    override fun onOptionsItemSelected(item:MenuItem):Boolean {
        when (item.itemId) {
            android.R.id.home        -> {
                finish()
                return true
            }
            R.id.menu_all_songs      -> {
                if (isAudioMode) MusicTrimmedFragment().show(supportFragmentManager, "TRIMMEDFRAG") else
                TrimmedVideosFragment().show(supportFragmentManager, "TRIMMEDFRAG")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val noFlag = 0
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Installs the static progress listener, which writes percentages into the extract button on
     * the UI thread. For example, 42 gives the cancel label followed by "(42%)", and 100 gives the
     * play label and hides the spinner. Clicking the extract button afterwards resumes the
     * extraction request that caused the binding.
     */
    override fun onServiceConnected(name:ComponentName?, service:IBinder) {
        try {
            cmdService = (service as CmdService.LocalBinder).service
            if (cmdService != null) {
                CmdService.listener = object :CmdService.ProgressListener {
                    override fun onProgress(percent:Int) {
                        runOnUiThread {
                            if (findViewById<AppCompatButton>(
                                    ViewIds.btn_xtrct
                                ) != null) {
                                val extract =
                                    findViewById<Button>(
                                        ViewIds.btn_xtrct
                                    )
                                extract.text =
                                    if (percent == 100) getString(R.string.play) else getString(android.R.string.cancel).toString() + "(" + percent + "%)"
                                if (percent == 100) {
                                    val loading =
                                        findViewById<ProgressBar>(ViewIds.loading)
                                    loading.visibility = View.INVISIBLE
                                }
                            }
                        }
                    }
                }
            }
            if (findViewById<AppCompatButton>(ViewIds.btn_xtrct) != null) findViewById<AppCompatButton>(
                ViewIds.btn_xtrct
            ).performClick()
        } catch (e:Exception) {
            e.printStackTrace()
        }

    }

    override fun onServiceDisconnected(name:ComponentName?) {
        cmdService = null
    }

    /**
     * Resumes the player when the view asks for it, restarts it if a drag left resumeAfterSeek
     * set, and schedules the first progress message after 300 ms.
     */
    override fun onStart() {
        super.onStart()

        // See if we need to keep playing
        if (playerView != null) {
            if (playerView!!.shouldResumePlay) {
                playerView!!.resume()
            }
            if (resumeAfterSeek) {
                playerView!!.start()
            }
        }

        if (handler != null) {
            handler!!.removeMessages(progressMessage)
            handler!!.sendMessageDelayed(
                handler!!.obtainMessage(progressMessage),
                300L
            )
        }
    }

    /**
     * Pauses on stop. Only onStart's resume logic can restart playback.
     */
    override fun onStop() {
        super.onStop()

        // See if we need to pause playing
        pausePlayback()
    }

    /**
     * Create a string representation of the input seconds.
     *
     * @param secondsInput The length to return the string representing
     * @return A String representing the input time
     */
    private fun formatTime(secondsInput:Int) :String {
        // Example: 3725 seconds gives 01:02:05. Hours are not capped, so 360000 seconds gives
        // 100:00:00.
        return String.format(
            Locale.US, "%02d:%02d:%02d", secondsInput / 3600,
            secondsInput % 3600 / 60, secondsInput % 60
        )
    }

    /**
     * Seeks and updateProgress are ignored until this flag is set. loadVideo clears it for each
     * new path.
     */
    override fun onPrepared(mp:IMediaPlayer?) {
        isPrepared = true
    }

    /**
     * Restarts the progress polling 300 ms after each play or pause, with any pending progress
     * message removed first.
     */
    override fun onPlayPauseChanged(mp:IMediaPlayer?) {
        handler?.removeMessages(progressMessage)
        handler?.sendMessageDelayed(handler!!.obtainMessage(progressMessage),
            300L)
    }

    /**
     * Stops and releases the underlying player and resets the view's states to idle, then lets the
     * view release itself and ends the native profile. Inner and outer failures are only printed.
     */
    private fun releasePlayer() {
        try {
            if (playerView == null)
                return
            val view = playerView!!
            if (view.mMediaPlayer != null) {
                try {
                    view.mMediaPlayer!!.stop()
                    view.mMediaPlayer!!.release()
                    view.mMediaPlayer = null
                    view.mCurrentState = VideoPlayerView.STATE_IDLE
                    view.mTargetState = VideoPlayerView.STATE_IDLE
                } catch (ex:Exception) {
                    ex.printStackTrace()
                }
            }
            playerView!!.release(true)
            IjkMediaPlayer.native_profileEnd()
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Records the target and the player's position at request time so updateProgress can show the
     * target until playback reaches it. A repeat request for the last target, or any request while
     * the duration is 0, issues no seek. For example, seeking to 5000 twice issues one seek.
     */
    private fun seekTo(msec:Long) {
        if (playerView!!.getmMediaPlayer() == null)
            return
        savedSeekPosition = msec
        savedPlayerPosition = playerView!!.getmMediaPlayer()!!.currentPosition
        if (durationMs > 0 && lastSeekPosition !=
            msec.toFloat()) {
            playerView!!.seekTo(msec)
            lastSeekPosition = msec.toFloat()
        }
    }

    /**
     * At most one skip per 200 ms of elapsed realtime. Each skip is relative to the player's
     * current position.
     */
    private fun skipBy(millisec:Long) {
        if (playerView!!.getmMediaPlayer() == null)
            return
        val now = SystemClock.elapsedRealtime()
        if (now - lastSeekClockMs > 200) {
            lastSeekClockMs = now
            seekTo(playerView!!.getmMediaPlayer()!!.currentPosition + millisec)
        }
    }

    /**
     * Returns the position shown, or 0 while the player is not prepared, missing or idle. A
     * pending seek is shown in place of the real position until the player passes it.
     */
    internal fun updateProgress() :Int {
        if (!isPrepared)
            return 0
        if (playerView!!.getmMediaPlayer() == null)
            return 0
        if (playerView!!.getCurrentState() == VideoPlayerView.STATE_IDLE)
            return 0
        var position =
            if (playerView != null && playerView!!.getmMediaPlayer() != null)
                    playerView!!.getmMediaPlayer()!!.currentPosition
                 else
                    0L
        // For a forward seek from 10000 to 30000, the target keeps being shown until the position
        // exceeds 30000. For a backward seek from 30000 to 10000, any position above 10000 clears
        // it. Both -1 values mean no seek is pending.
        if (savedSeekPosition != -1L && savedPlayerPosition != -1L) {
            if (savedPlayerPosition > savedSeekPosition) {
                if (position > savedSeekPosition && position <= savedPlayerPosition || position > savedPlayerPosition) {
                    savedSeekPosition = -1
                    savedPlayerPosition = -1
                }
            } else {
                if (position > savedSeekPosition) {
                    savedSeekPosition = -1
                    savedPlayerPosition = -1
                }
            }
        }
        if (savedSeekPosition != -1L)
            position = savedSeekPosition
        val l = position.toInt()
        val seekBar = findViewById<AppCompatSeekBar>(ViewIds.seek_bar)
        // The max is reset to the duration on each tick. The thumb is left alone while the user is
        // dragging so it is not pulled back.
        seekBar.max = durationMs.toInt()
        if (!isTrackingTouch)
            findViewById<AppCompatSeekBar>(ViewIds.seek_bar).progress = l
        if (l >= 0)
            findViewById<TextView>(
                ViewIds.player_overlay_time
            ).text = app.util.PlayerHelpers.formatDuration(l)
        return l
    }

    /**
     * Loads the given video path into the app.
     *
     * @param video The video to load into the application
     */
    private fun loadVideo(video:String?) {
        if (playerView != null && video != null) {
            hasMedia = true
            isPrepared = false
            playerView!!.setVideoPath(video)
            findViewById<AppCompatEditText>(ViewIds.filename).setText(
                app.util.PlayerHelpers.fileNameWithoutExtension(
                    inputPath
                )
            )
            val trimmer = findViewById<vidTimeLine>(
                ViewIds.video_timeline
            )
            trimmer.setVideoPath(video)
            durationMs = trimmer.videoLength.toLong()
            trimEndMs = durationMs
            val seekBar = findViewById<AppCompatSeekBar>(ViewIds.seek_bar)
            seekBar.max = durationMs.toInt()
            val endText = findViewById<TextView>(ViewIds.txt_end)
            endText.text = formatTime((trimEndMs / 1000).toInt())
            try {
                var toolbarTitle = FileActions.getNameFromPath(video)
                // Names containing "@__@" go through FileUtils.decodeBase64Url, and the first four
                // characters of the result are dropped. A failure keeps the default title.
                if (toolbarTitle.contains("@__@")) {
                    toolbarTitle = FileUtils.decodeBase64Url(toolbarTitle).substring(4)
                }
                title = toolbarTitle
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing without an underlying player, so isPlaying changes only when a pause was
     * actually sent.
     */
    private fun pausePlayback() {
        if (playerView!!.getmMediaPlayer() != null) {
            playerView!!.pause()
            handler?.removeMessages(playbackMessage)
            isPlaying = false
        }
    }

    /**
     * Like pausePlayback, this needs the underlying player. Without it isPlaying stays false.
     */
    private fun startPlayback() {
        if (playerView!!.getmMediaPlayer() != null) {
            playerView!!.start()
            isPlaying = true
        }
    }
}
