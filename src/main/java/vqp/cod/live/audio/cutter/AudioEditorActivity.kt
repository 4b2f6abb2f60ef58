/*
 * Shows an audio file's waveform with draggable start and end markers, plays the selected range
 * and opens a save dialog for the cut. onCreate reads the "path" and "title" extras, builds the
 * views, then loadSoundFile starts two threads: one settles whether byte-range playback works
 * (reusing a stored result for up to a week) and prepares the MediaPlayer, and the other decodes
 * the file behind a progress dialog and posts the graph setup to the main handler. Selection and
 * scroll values are graph pixels at the current zoom, and playback times are milliseconds,
 * converted through EditorGraph. Every touch, fling, marker and button path changes the shared
 * position fields and then calls updateMarkers, which eases the scroll, follows playback and
 * places the marker views; onGraphLayout keeps calling it while a scroll, fling or playback is in
 * progress.
 */
package vqp.cod.live.audio.cutter

import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.util.Linkify
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar

import app.constants.ViewIds
import app.audio.cutter.MusicTrimmedFragment
import app.core.base.audio.cutter.SeekTest
import app.core.base.audio.cutter.SeekTestCompletionListener
import app.audio.cutter.SoundFile
import app.filebrowser.AdLoader
import app.filebrowser.FileUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Date
import java.util.Locale
import java.util.Random

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vqp.cod.live.R
import vqp.cod.live.activity.PermissionActivityWithEventBus

/**
 * Receives the touch callbacks of both marker views and the graph. Its state is kept in public
 * vars because ControlClickListener, MarkerShowRunnable and ErrorToastRunnable read and write it
 * directly.
 */
class AudioEditorActivity : PermissionActivityWithEventBus(), MarkerGripView.Listener, EditorGraph.Listener {

    // ====== Fields ======
    var soundFile: SoundFile? = null
    var audioFile: File? = null
    var filePath: String? = null
    var songTitle: String? = null
    /**
     * Holds the text from the last '.' of filePath, dot included.
     */
    var extension: String? = null

    /**
     * Set by marker flings and nudges and cleared when a drag ends; while it is set, onGraphLayout
     * does not refresh just because the scroll target differs.
     */
    var isDragging = false
    /**
     * The graph's measured width, refreshed on every onGraphLayout; half of it is subtracted
     * wherever a position is centred on screen.
     */
    var graphWidth = 0
    /**
     * Largest selectable pixel at the current zoom, and the upper bound for clampPosition and the
     * scroll limits.
     */
    var maxPosition = 0
    /**
     * The selection bounds in graph pixels; a zoom change rereads them from the graph, because the
     * pixel scale changes.
     */
    var startPosition = 0
    var endPosition = 0
    /**
     * These flags mirror the marker views' visibility, so updateMarkers changes a view only when
     * its state flips.
     */
    var startMarkerVisible = false
    var endMarkerVisible = false
    /**
     * The offset of the graph's left edge that is actually drawn; targetScrollOffset is where
     * updateMarkers is easing it toward.
     */
    var scrollOffset = 0
    var targetScrollOffset = 0
    /**
     * Negated fling speed. Each updateMarkers call scrolls by a thirtieth of it and then moves it
     * 80 closer to zero.
     */
    var flingVelocity = 0
    /**
     * Milliseconds from pixelsToMillis. Touch seeks, the forward and rewind buttons, and the
     * auto-stop check all compare it with player positions.
     */
    var playStartMillis = 0
    /**
     * Added to the player's position to get the time in the whole file: it equals playStartMillis
     * when the player holds only the selected bytes, whose position starts at 0, and is 0
     * otherwise.
     */
    var seekCorrection = 0
    var playEndMillis = 0
    var handler: Handler? = null
    var isPlaying = false
    var mediaPlayer: MediaPlayer? = null
    /**
     * Written by the seek-test thread; startPlayback loads only the selected bytes when it is
     * true.
     */
    var seekTestPassed = false
    /**
     * While a finger is down, scrollTo ignores requests and updateMarkers leaves scrollOffset to
     * the drag.
     */
    var isTouching = false
    /**
     * Snapshot taken on press; drags are measured from these values, not from the previous move.
     */
    var touchDownX = 0f
    var scrollOffsetAtTouch = 0
    var startAtTouch = 0
    var endAtTouch = 0
    var touchDownTime: Long = 0
    var density = 0f
    /**
     * Pixel sizes that setupViews scales by display density; updateMarkers uses them to place the
     * marker views relative to their positions.
     */
    var startMarkerHalfWidth = 0
    var endMarkerHalfWidth = 0
    var markerTopMargin = 0
    var markerBottomMargin = 0
    /**
     * Used to throttle progress dialog updates from the decoding thread to one every 300 ms.
     */
    var lastProgressTime: Long = 0
    /**
     * Returned to SoundFile from each progress callback and set false when the dialog is
     * cancelled; once decoding ends, false makes the activity finish.
     */
    var keepLoading = false
    var progressDialog: ProgressDialog? = null

    // ====== Marker callbacks ======
    override fun onMarkerPressed(marker: MarkerGripView, x: Float) {
        // Record the positions at press so each drag step is applied to them as an absolute
        // offset.
        isTouching = true
        touchDownX = x
        startAtTouch = startPosition
        endAtTouch = endPosition
    }

    override fun onMarkerDragged(marker: MarkerGripView, x: Float) {
        // Finger travel in pixels since the press; for example startAtTouch 200 and a move of -30
        // give 170, clamped to [0, maxPosition].
        val delta = x - touchDownX
        if (marker === findViewById<MarkerGripView>(ViewIds.startmarker)) {
            startPosition = clampPosition((startAtTouch + delta).toInt())
            // Dragging the start past the end pushes the end along with it.
            if (endPosition < startPosition) endPosition = startPosition
        } else {
            endPosition = clampPosition((endAtTouch + delta).toInt())
            // An end dragged below the start sticks to the start, so the selection is never
            // negative.
            if (endPosition < startPosition) endPosition = startPosition
            // Moving the end during playback also moves the auto-stop time, because updateMarkers
            // stops once the player reaches playEndMillis.
            playEndMillis = findViewById<EditorGraph>(ViewIds.graphview).pixelsToMillis(endPosition)
        }
        updateMarkers()
    }

    override fun onMarkerReleased(marker: MarkerGripView) {
        isTouching = false
        if (marker === findViewById<MarkerGripView>(ViewIds.startmarker)) {
            // Releasing a marker scrolls the view so that marker sits in the middle.
            centerOnStartMarker()
        } else {
            centerOnEndMarker()
        }
    }

    /**
     * vx is added to the positions directly. Moving the start shifts the end by the same amount to
     * keep the selection length, until 0 or maxPosition caps either one.
     */
    override fun onMarkerFlung(marker: MarkerGripView, vx: Int) {
        try {
            isDragging = true
            if (marker === findViewById<MarkerGripView>(ViewIds.startmarker)) {
                val old = startPosition
                startPosition += vx
                startPosition = clampPosition(startPosition)
                // The end shifts by the start's actual change after clamping: start 100, end 300,
                // vx 50 give start 150 and end 350, unless maxPosition is smaller.
                endPosition += startPosition - old
                endPosition = clampPosition(endPosition)
                centerOnStartMarker()
            }
            if (marker === findViewById<MarkerGripView>(ViewIds.endmarker)) {
                endPosition += vx
                endPosition = clampPosition(endPosition)
                centerOnEndMarker()
            }
            updateMarkers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMarkerDragEnded(marker: MarkerGripView) {
        isDragging = false
        if (marker === findViewById<MarkerGripView>(ViewIds.startmarker)) {
            // scrollTo only sets the target; the delayed updateMarkers starts the easing toward
            // it.
            scrollTo(startPosition - graphWidth / 2)
        } else {
            scrollTo(endPosition - graphWidth / 2)
        }
        handler!!.postDelayed({ updateMarkers() }, 100L)
    }

    /**
     * The opposite sign to a fling: vx is subtracted, so start 100, end 300 and vx 10 give start
     * 90 and end 290.
     */
    override fun onMarkerNudged(marker: MarkerGripView, vx: Int) {
        try {
            isDragging = true
            if (marker === findViewById<MarkerGripView>(ViewIds.startmarker)) {
                val old = startPosition
                startPosition = old - vx
                startPosition = clampPosition(startPosition)
                endPosition -= old - startPosition
                endPosition = clampPosition(endPosition)
                centerOnStartMarker()
            }
            if (marker === findViewById<MarkerGripView>(ViewIds.endmarker)) {
                // When the selection is empty, the end nudge moves both bounds together so they
                // stay equal.
                if (endPosition == startPosition) {
                    endPosition = clampPosition(startPosition - vx)
                    startPosition = endPosition
                } else {
                    endPosition -= vx
                    endPosition = clampPosition(endPosition)
                }
                centerOnEndMarker()
            }
            updateMarkers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMarkerIdle(marker: MarkerGripView) {}

    // ====== Graph callbacks ======
    override fun onGraphLayout() {
        val graphView: EditorGraph = findViewById(ViewIds.graphview)
        graphWidth = graphView.measuredWidth
        // Re-renders while the view still has to ease toward its target, while playing, or while a
        // fling is moving, so these continue for as long as the graph keeps reporting layouts.
        if (targetScrollOffset != scrollOffset && !isDragging) updateMarkers()
        else if (isPlaying) updateMarkers()
        else if (flingVelocity != 0) updateMarkers()
    }

    override fun onGraphPressed(x: Float) {
        isTouching = true
        touchDownX = x
        scrollOffsetAtTouch = scrollOffset
        flingVelocity = 0
        touchDownTime = System.currentTimeMillis()
    }

    override fun onGraphDragged(x: Float) {
        // Dragging left raises the offset: touchDownX 500, x 400 and offset 1000 at the press give
        // 1100.
        scrollOffset = clampPosition((touchDownX - x + scrollOffsetAtTouch).toInt())
        updateMarkers()
    }

    override fun onGraphReleased() {
        try {
            isTouching = false
            targetScrollOffset = scrollOffset
            // A release within 300 ms of the press counts as a tap rather than a drag.
            if (System.currentTimeMillis() - touchDownTime < 300) {
                if (!isPlaying) {
                    // touchDownX plus scrollOffset turns the screen x into a graph pixel.
                    startPlayback((touchDownX + scrollOffset).toInt())
                } else {
                    val graph: EditorGraph = findViewById(ViewIds.graphview)
                    val tappedMillis = graph.pixelsToMillis((touchDownX + scrollOffset).toInt())
                    // A tap inside the playing range seeks there. seekCorrection is subtracted
                    // because in byte-range mode the player's clock starts at the range start. A
                    // tap anywhere else stops playback.
                    if (playStartMillis <= tappedMillis && playEndMillis > tappedMillis) {
                        mediaPlayer!!.seekTo(tappedMillis - seekCorrection)
                    } else {
                        stopPlayback()
                    }
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onGraphIdle() {}

    override fun onGraphFlung(vx: Float) {
        isTouching = false
        targetScrollOffset = scrollOffset
        // Negated because a finger moving right must lower the offset.
        flingVelocity = (-vx).toInt()
        updateMarkers()
    }

    override fun onGraphDragEnded() {
        isDragging = false
        updateMarkers()
    }

    // ====== Click listeners ======
    val saveClickListener: View.OnClickListener = ControlClickListener(3, this)
    val playClickListener: View.OnClickListener = ControlClickListener(1, this)
    val zoomInClickListener: View.OnClickListener = ControlClickListener(4, this)
    val zoomOutClickListener: View.OnClickListener = ControlClickListener(5, this)
    val rewindClickListener: View.OnClickListener = ControlClickListener(2, this)
    val forwardClickListener: View.OnClickListener = ControlClickListener(0, this)

    // ====== Methods ======
    fun updatePlayIcon() {
        if (isPlaying) {
            findViewById<AppCompatImageButton>(ViewIds.btn_play).setImageResource(R.drawable.pause_white)
        } else {
            findViewById<AppCompatImageButton>(ViewIds.btn_play).setImageResource(R.drawable.play_arrow_black_24dp)
        }
    }

    fun updateZoomButtons() {
        val zoomIn: ImageView = findViewById(ViewIds.btn_zoom_in)
        val graph: EditorGraph = findViewById(ViewIds.graphview)
        // Keep each button enabled only while its step stays inside levels 0 to zoomLevelCount -
        // 1.
        zoomIn.isEnabled = graph.zoomLevel > 0
        val zoomOut: ImageView = findViewById(ViewIds.btn_zoom_out)
        zoomOut.isEnabled = graph.zoomLevel < graph.zoomLevelCount - 1
    }

    /**
     * onConfigurationChanged also calls this, so the whole layout and every listener are rebuilt,
     * and maxPosition comes back from the graph when a sound file is already loaded.
     */
    fun setupViews() {
        try {
            setContentView(R.layout.act_mp3cutter)
            setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
            setTitle(songTitle)
            supportActionBar!!.setElevation(0f)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            density = metrics.density
            startMarkerHalfWidth = (46f * density).toInt()
            endMarkerHalfWidth = (48f * density).toInt()
            markerTopMargin = (10f * density).toInt()
            markerBottomMargin = (15f * density).toInt()
            findViewById<AppCompatImageButton>(ViewIds.btn_play).setOnClickListener(playClickListener)
            findViewById<AppCompatImageButton>(ViewIds.btn_rewind).setOnClickListener(rewindClickListener)
            findViewById<AppCompatImageButton>(ViewIds.btn_forward).setOnClickListener(forwardClickListener)
            findViewById<ImageView>(ViewIds.btn_zoom_in).setOnClickListener(zoomInClickListener)
            findViewById<ImageView>(ViewIds.btn_zoom_out).setOnClickListener(zoomOutClickListener)
            findViewById<AppCompatImageButton>(ViewIds.btn_save).setOnClickListener(saveClickListener)
            updatePlayIcon()
            val graphView: EditorGraph = findViewById(ViewIds.graphview)
            graphView.setListener(this)
            // Reset first, so clamping pins both markers at 0 when no sound file is set yet.
            maxPosition = 0
            soundFile?.let {
                graphView.setSoundFile(it)
                graphView.applyDensity(density)
                maxPosition = graphView.maxPosition()
            }
            val start: MarkerGripView = findViewById(ViewIds.startmarker)
            start.setListener(this)
            findViewById<MarkerGripView>(ViewIds.startmarker).isFocusable = true
            findViewById<MarkerGripView>(ViewIds.startmarker).isFocusableInTouchMode = true
            startMarkerVisible = true
            val end: MarkerGripView = findViewById(ViewIds.endmarker)
            end.setListener(this)
            findViewById<MarkerGripView>(ViewIds.endmarker).isFocusable = true
            findViewById<MarkerGripView>(ViewIds.endmarker).isFocusableInTouchMode = true
            endMarkerVisible = true
            updateMarkers()
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext, R.string.failed_to_load, Toast.LENGTH_LONG).show()
        }
        // This runs outside the try, so the ad request is made even when building the layout
        // failed.
        AdLoader.loadBannerAd(
            this@AudioEditorActivity,
            findViewById<LinearLayout>(ViewIds.linearlayout_ad),
            false, true, true, null
        )
    }

    /**
     * Starts two threads at once that share audioFile, handler and the activity fields; neither
     * waits for the other, so playback stays unavailable until the seek thread assigns
     * mediaPlayer.
     */
    fun loadSoundFile() {
        try {
            audioFile = File(filePath!!)
            // The extension runs from the last '.', so "a.b.mp3" gives ".mp3". A path with no
            // '.' makes substring throw, and the outer catch returns before any thread starts.
            extension = filePath!!.substring(filePath!!.lastIndexOf('.'), filePath!!.length)
            lastProgressTime = System.currentTimeMillis()
            keepLoading = true
            progressDialog = ProgressDialog(this@AudioEditorActivity).apply {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setTitle(getString(R.string.loading))
                setCancelable(true)
                setOnCancelListener { keepLoading = false }
                show()
            }
            val progressListener: SoundFile.ProgressListener = object : SoundFile.ProgressListener {
                // Runs on the decoding thread. With the dialog's maximum of 100, a fraction of
                // 0.42 shows 42; updates closer than 300 ms apart are skipped.
                override fun onProgress(fraction: Double): Boolean {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastProgressTime > 300) {
                        val progress = progressDialog!!
                        progress.progress = (progress.max * fraction).toInt()
                        lastProgressTime = currentTime
                    }
                    return keepLoading
                }
            }
            // Cleared before the new test runs, so byte-range playback stays off until its result
            // is known.
            seekTestPassed = false
            // Seek test thread
            Thread {
                val silenceCheckBuffer: ByteArray = SeekTest.silenceFrame
                val preferences = getPreferences(MODE_PRIVATE)
                val storedResult = preferences.getBoolean("seek_test_result", false)
                val previousTime = preferences.getLong("seek_test_date", 0)
                val currentTime = Date().time
                var didSeekTestPass = false
                // A result younger than a week is reused without running the test.
                if (currentTime - previousTime < DateUtils.WEEK_IN_MILLIS) {
                    didSeekTestPass = storedResult
                } else {
                    // A random number in the name keeps the probe from clashing with an existing
                    // file.
                    val mediaPath = Environment.getExternalStorageDirectory().path + "/silence" + Random().nextLong() + ".mp3"
                    val mediaFile = File(mediaPath)
                    // The test runs only when opening the chosen path for reading fails, meaning
                    // no such file exists yet.
                    val fileMissing = try {
                        RandomAccessFile(mediaFile, "r")
                        false
                    } catch (e: Exception) {
                        true
                    }
                    if (fileMissing) {
                        // Plays a byte range of a silent file and checks that it completes in time
                        run seekTest@{
                            try {
                                mediaFile.createNewFile()
                                try {
                                    val outputStream = FileOutputStream(mediaFile)
                                    // Writes 80 copies of the frame; the player below gets frames
                                    // 70 to 79, the last ten, through an offset and a length.
                                    for (i in 0..79) {
                                        outputStream.write(silenceCheckBuffer, 0, silenceCheckBuffer.size)
                                    }
                                } catch (e: Exception) {
                                    mediaFile.delete()
                                    return@seekTest
                                }
                            } catch (e: Exception) {
                                return@seekTest
                            }
                            try {
                                val seekTestPlayer = MediaPlayer()
                                seekTestPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                                val inputStream = FileInputStream(mediaPath)
                                val fd = inputStream.fd

                                val seekOffset = (silenceCheckBuffer.size * 70).toLong()
                                val seekLength = (silenceCheckBuffer.size * 10).toLong()
                                seekTestPlayer.setDataSource(fd, seekOffset, seekLength)

                                seekTestPlayer.prepare()
                                // Cleared before start, so the wait loop below sees only this
                                // run's completion.
                                SeekTest.completionTime = 0L
                                seekTestPlayer.setOnCompletionListener(SeekTestCompletionListener())
                                seekTestPlayer.start()

                                var waits = 0
                                var startTime = 0L
                                // Wait up to 200 polls of 10 ms, about 2 s, for the position to
                                // move.
                                while (waits < 200 && startTime == 0L) {
                                    if (seekTestPlayer.currentPosition > 0) startTime = System.currentTimeMillis()
                                    Thread.sleep(10)
                                    waits++
                                }
                                // Playback never began: the date is stored with the old result, so
                                // the next test waits another week.
                                if (startTime == 0L) {
                                    try { mediaFile.delete() } catch (e: Exception) { }
                                    val editor = preferences.edit()
                                    editor.putLong("seek_test_date", currentTime)
                                    editor.putBoolean("seek_test_result", storedResult)
                                    editor.apply()
                                    return@seekTest
                                }
                                waits = 0
                                // Then up to 300 polls of 10 ms, about 3 s, for completion.
                                while (waits < 300 && SeekTest.completionTime == 0L) {
                                    seekTestPlayer.currentPosition
                                    Thread.sleep(10)
                                    waits++
                                }
                                val foundTime: Long = SeekTest.completionTime
                                // A pass needs completion within 2000 ms of the start; start 1000
                                // and completion 1500 pass. Otherwise the stored result carries
                                // over.
                                didSeekTestPass = if (foundTime > startTime && foundTime < startTime + 2000) true else storedResult
                            } catch (e: Exception) {
                                e.printStackTrace()
                                try { mediaFile.delete() } catch (e: Exception) { }
                                val editor = preferences.edit()
                                editor.putLong("seek_test_date", currentTime)
                                editor.putBoolean("seek_test_result", storedResult)
                                editor.apply()
                                return@seekTest
                            }
                            val editor = preferences.edit()
                            editor.putLong("seek_test_date", currentTime)
                            editor.putBoolean("seek_test_result", didSeekTestPass)
                            editor.apply()
                            try { mediaFile.delete() } catch (e: Exception) { }
                        }
                    }
                }
                seekTestPassed = didSeekTestPass
                println("Seek test done, creating media")
                try {
                    // The main player is prepared on the whole file and assigned only after
                    // prepare succeeds, so startPlayback's null check blocks playing until then.
                    val player = MediaPlayer()
                    player.setDataSource(audioFile!!.absolutePath)
                    player.prepare()
                    mediaPlayer = player
                } catch (e: IOException) {
                    handler!!.post {
                        showError(this@AudioEditorActivity, "ReadError", resources.getString(R.string.failed), e)
                    }
                }
            }.start()
            // File loading thread
            Thread {
                try {
                    soundFile = SoundFile.create(audioFile!!.absolutePath, progressListener)
                    if (soundFile == null) {
                        progressDialog!!.dismiss()
                        // The error names the file's last dot-separated part, so "Song.FLAC"
                        // reports "flac".
                        val parts = audioFile!!.name.lowercase(Locale.getDefault()).split("\\.".toRegex()).toTypedArray()
                        val error = if (parts.size < 2) resources.getString(R.string.failed)
                        else resources.getString(R.string.failed) + " " + parts[parts.size - 1]
                        handler!!.post(ErrorToastRunnable(0, this@AudioEditorActivity, error))
                        return@Thread
                    }
                } catch (e: Exception) {
                    try {
                        progressDialog!!.dismiss()
                        e.printStackTrace()
                        handler!!.post(ErrorToastRunnable(1, this@AudioEditorActivity, e))
                        return@Thread
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                        return@Thread
                    }
                }
                try {
                    progressDialog!!.dismiss()
                    // keepLoading is false only after a cancel, and then the activity finishes
                    // instead of showing the graph.
                    if (keepLoading) {
                        val runnable = Runnable {
                            try {
                                if (soundFile != null) {
                                    val gv: EditorGraph = findViewById(ViewIds.graphview)
                                    gv.setSoundFile(soundFile)
                                    gv.applyDensity(density)
                                    maxPosition = gv.maxPosition()
                                    isTouching = false
                                    targetScrollOffset = 0
                                    scrollOffset = targetScrollOffset
                                    flingVelocity = 0
                                    // The initial selection is 0 to 15 seconds, cut at maxPosition
                                    // for shorter files.
                                    startPosition = gv.secondsToPixels(0.0)
                                    endPosition = gv.secondsToPixels(15.0)
                                    if (endPosition > maxPosition) endPosition = maxPosition
                                    updateMarkers()
                                }
                            } catch (e: Resources.NotFoundException) {
                                e.printStackTrace()
                            }
                        }
                        // The graph setup is posted to the main thread's handler because this
                        // thread must not touch views.
                        handler!!.postDelayed(runnable, 200L)
                        return@Thread
                    }
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@Thread
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    /**
     * The zoom level is read before setupViews rebuilds the layout, then restored 500 ms later
     * along with maxPosition and density, and the view recentres on the start marker.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            val graph: EditorGraph = findViewById(ViewIds.graphview)
            val originalZoom = graph.zoomLevel
            super.onConfigurationChanged(newConfig)
            setupViews()
            AdLoader.loadBannerAd(this@AudioEditorActivity, findViewById<LinearLayout>(ViewIds.linearlayout_ad), false, true, true, null)
            updateZoomButtons()
            handler!!.postDelayed({
                findViewById<MarkerGripView>(ViewIds.startmarker).requestFocus()
                onMarkerDragEnded(findViewById<MarkerGripView>(ViewIds.startmarker))
                findViewById<EditorGraph>(ViewIds.graphview).setZoomLevel(originalZoom)
                maxPosition = findViewById<EditorGraph>(ViewIds.graphview).maxPosition()
                findViewById<EditorGraph>(ViewIds.graphview).applyDensity(density)
                updateMarkers()
            }, 500L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Playback state is cleared before anything else, so startPlayback does nothing until the
        // seek thread prepares a player.
        mediaPlayer = null
        isPlaying = false
        try {
            if (intent == null) {
                finish()
                return
            }
            val extras = intent.extras
            // Missing extras throw here, and the catch then leaves the activity without views or
            // loading.
            filePath = extras!!.getString("path")
            songTitle = extras.getString("title")
            soundFile = null
            isDragging = false
            // Created on the main thread, so every post from the worker threads runs there.
            handler = Handler()
            setupViews()
            // Loading starts after the layout exists, so the progress dialog and the later graph
            // setup have views to use.
            loadSoundFile()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mp3_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = null
                super.onDestroy()
                return
            }
            // The player is stopped if needed and released, so the decoder's resources go away
            // with the activity.
            if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Space plays from the start marker (or stops). Back finishes with RESULT_OK and an empty
        // "result".
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            startPlayback(startPosition)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent()
            intent.putExtra("result", "")
            setResult(RESULT_OK, intent)
            finish()
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_all_songs -> MusicTrimmedFragment().show(supportFragmentManager, "TRIMMEDFRAG")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Leaving the screen pauses playback and resets the play icon.
        if (isPlaying) stopPlayback()
        super.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: String?) {}

    fun centerOnStartMarker() {
        scrollTo(startPosition - graphWidth / 2)
        updateMarkers()
    }

    fun centerOnEndMarker() {
        scrollTo(endPosition - graphWidth / 2)
        updateMarkers()
    }

    fun clampPosition(pos: Int): Int {
        // With maxPosition 1000, -5 gives 0 and 1200 gives 1000.
        if (pos < 0) return 0
        if (pos > maxPosition) return maxPosition
        return pos
    }

    /**
     * Only letters and digits of the title are kept, so "My Song!" becomes "MySong". The output
     * directory is created if needed, and null is returned on any error.
     */
    fun createOutputPath(title: CharSequence, extension: String): String? {
        try {
            if (!outputDir.exists()) outputDir.mkdirs()
            var safeTitle = ""
            for (i in 0 until title.length) {
                if (Character.isLetterOrDigit(title[i])) safeTitle += title[i]
            }
            return getUniqueOutputPath(safeTitle, extension)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Tries title plus extension first. If that file exists, it appends a random number from 0 to
     * 9999 and the ringtone string, calling itself again on a second collision.
     */
    fun getUniqueOutputPath(title: String, extension: String): String {
        val outFile = File(outputDir, "$title$extension")
        if (!outFile.exists()) return outFile.absolutePath
        val randInt = Random().nextInt(10000)
        val uniqueFile = File(outputDir, "$title$randInt ${getString(R.string.ringtone)}$extension")
        if (uniqueFile.exists()) return getUniqueOutputPath(title, extension)
        return uniqueFile.absolutePath
    }

    /**
     * Sets only the target, which updateMarkers eases toward. With graphWidth 800 and maxPosition
     * 3000, 2800 becomes 2600 so the centre stays within range.
     */
    fun scrollTo(offset: Int) {
        if (isTouching) return
        targetScrollOffset = offset
        if (targetScrollOffset + graphWidth / 2 > maxPosition) targetScrollOffset = maxPosition - graphWidth / 2
        if (targetScrollOffset < 0) targetScrollOffset = 0
    }

    /**
     * Acts as a toggle: calling it while playing stops playback instead.
     */
    fun startPlayback(position: Int) {
        synchronized(this) {
            if (isPlaying) { stopPlayback(); return }
            if (mediaPlayer == null) return
            try {
                val graph: EditorGraph = findViewById(ViewIds.graphview)
                playStartMillis = graph.pixelsToMillis(position)
                // Where playback ends depends on where it starts: before the selection it runs to
                // the selection start, past the end to the end of the file, and inside to the
                // selection end.
                playEndMillis = if (position < startPosition) graph.pixelsToMillis(startPosition)
                else if (position > endPosition) graph.pixelsToMillis(maxPosition)
                else graph.pixelsToMillis(endPosition)
                var correction = 0
                seekCorrection = 0
                // Milliseconds are turned into frame indexes and then into byte offsets.
                // Byte-range mode needs both offsets to be non-negative and the seek test to have
                // passed.
                val startFrame = graph.secondsToFrames(playStartMillis * 0.001)
                val endFrame = graph.secondsToFrames(playEndMillis * 0.001)
                val startByte = soundFile!!.frameByteOffset(startFrame)
                val endByte = soundFile!!.frameByteOffset(endFrame)
                if (seekTestPassed && startByte >= 0 && endByte >= 0) {
                    try {
                        mediaPlayer!!.reset()
                        val inputStream = FileInputStream(audioFile!!.absolutePath)
                        val fd = inputStream.getFD()
                        // The player gets only these bytes, so its position 0 is playStartMillis
                        // and that becomes the correction.
                        mediaPlayer!!.setDataSource(fd, startByte.toLong(), endByte - startByte.toLong())
                        mediaPlayer!!.prepare()
                        correction = playStartMillis
                    } catch (e2: Exception) {
                        println("Exception trying to play file subset")
                        // If the range can't be loaded, the whole file is used with correction 0,
                        // and the seekTo below positions it.
                        mediaPlayer!!.reset()
                        mediaPlayer!!.setDataSource(audioFile!!.absolutePath)
                        mediaPlayer!!.prepare()
                    }
                    seekCorrection = correction
                }
                mediaPlayer!!.setOnCompletionListener { stopPlayback() }
                isPlaying = true
                // Only the whole-file mode needs a seek; in range mode the data already starts at
                // the right point.
                if (seekCorrection == 0) mediaPlayer!!.seekTo(playStartMillis)
                mediaPlayer!!.start()
                updateMarkers()
                updatePlayIcon()
            } catch (e: Exception) {
                resources.getText(R.string.failed)
            }
        }
    }

    fun stopPlayback() {
        synchronized(this) {
            // Pausing rather than stopping keeps the player prepared for the next start, and the
            // graph receives -1 in place of a playback pixel.
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) mediaPlayer!!.pause()
            findViewById<EditorGraph>(ViewIds.graphview).setPlayback(-1)
            isPlaying = false
            updatePlayIcon()
        }
    }

    /**
     * Synchronized with start and stop, because handler posts and listener callbacks all change
     * the same playback and position fields.
     */
    fun updateMarkers() {
        synchronized(this) {
            try {
                if (isPlaying) {
                    val playbackMs = mediaPlayer!!.currentPosition + seekCorrection
                    val graph: EditorGraph = findViewById(ViewIds.graphview)
                    val value = graph.zoomFactors[graph.zoomLevel]
                    // Milliseconds become pixels as ms × sampleRate × zoom factor ÷
                    // (samplesPerFrame × 1000), rounded; 2000 ms at 44100 Hz, factor 1 and 1152
                    // samples per frame give 76.56, which rounds to 77.
                    val pos = ((1.0 * playbackMs * graph.sampleRate * value / (graph.samplesPerFrame * 1000.0)) + 0.5).toInt()
                    findViewById<EditorGraph>(ViewIds.graphview).setPlayback(pos)
                    // Keeps the playhead centred and stops once the player passes the end time.
                    scrollTo(pos - graphWidth / 2)
                    if (playbackMs >= playEndMillis) stopPlayback()
                }
                if (!isTouching) {
                    if (flingVelocity != 0) {
                        // Velocity 900 moves 30 pixels and leaves 820. Values within 80 of zero
                        // drop to 0, and hitting either scroll limit ends the fling.
                        val move = flingVelocity / 30
                        flingVelocity = if (flingVelocity > 80) flingVelocity - 80
                        else if (flingVelocity < -80) flingVelocity + 80
                        else 0
                        scrollOffset += move
                        if (scrollOffset + graphWidth / 2 > maxPosition) {
                            scrollOffset = maxPosition - graphWidth / 2
                            flingVelocity = 0
                        }
                        if (scrollOffset < 0) {
                            scrollOffset = 0
                            flingVelocity = 0
                        }
                        targetScrollOffset = scrollOffset
                    } else {
                        val delta = targetScrollOffset - scrollOffset
                        // Large gaps close by a tenth per call and small ones by a pixel, so delta
                        // 250 moves 25 and delta 7 moves 1.
                        val correction = if (delta > 10) delta / 10
                        else if (delta > 0) 1
                        else if (delta < -10) delta / 10
                        else if (delta < 0) -1
                        else 0
                        scrollOffset += correction
                    }
                }
                // The graph draws from these three values, so they are pushed on every call before
                // it is invalidated.
                val graphView = findViewById<EditorGraph>(ViewIds.graphview)
                graphView.selectionStart = startPosition
                graphView.selectionEnd = endPosition
                graphView.viewOffset = scrollOffset
                findViewById<EditorGraph>(ViewIds.graphview).invalidate()
                // Screen x of the start marker's left edge. Once its right edge is off screen to
                // the left it is hidden and pinned at 0, and coming back into view shows it again
                // after 50 ms.
                var startX = startPosition - scrollOffset - startMarkerHalfWidth
                if (startX + findViewById<MarkerGripView>(ViewIds.startmarker).width < 0) {
                    if (startMarkerVisible) {
                        findViewById<MarkerGripView>(ViewIds.startmarker).visibility = View.INVISIBLE
                        startMarkerVisible = false
                    }
                    startX = 0
                } else if (!startMarkerVisible) {
                    handler!!.postDelayed(MarkerShowRunnable(0, this@AudioEditorActivity), 50L)
                }
                // The end marker is placed right-aligned, with its right edge endMarkerHalfWidth
                // beyond the end pixel.
                var endX = endPosition - scrollOffset - findViewById<MarkerGripView>(ViewIds.endmarker).width + endMarkerHalfWidth
                if (endX + findViewById<MarkerGripView>(ViewIds.endmarker).width < 0) {
                    if (endMarkerVisible) {
                        findViewById<MarkerGripView>(ViewIds.endmarker).visibility = View.INVISIBLE
                        endMarkerVisible = false
                    }
                    endX = 0
                } else {
                    if (!endMarkerVisible) handler!!.postDelayed(MarkerShowRunnable(1, this@AudioEditorActivity), 50L)
                }
                // The end marker is placed at the graph's bottom, less its own height and the bottom
                // margin.
                var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(startX, markerTopMargin, Int.MIN_VALUE, Int.MIN_VALUE)
                findViewById<MarkerGripView>(ViewIds.startmarker).layoutParams = params
                params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(endX, findViewById<EditorGraph>(ViewIds.graphview).measuredHeight - findViewById<MarkerGripView>(ViewIds.endmarker).height - markerBottomMargin, Int.MIN_VALUE, Int.MIN_VALUE)
                findViewById<MarkerGripView>(ViewIds.endmarker).layoutParams = params
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * A single output folder shared by all instances, which createOutputPath creates on first
         * use.
         */
        val outputDir = File(FileUtils.audioDirectory)
        fun showError(activity: AudioEditorActivity, title: CharSequence?, message: CharSequence?, exception: Exception?) {
            val text = SpannableString(message.toString() + ". ")
            Linkify.addLinks(text, Linkify.ALL)
        }
    }
}
