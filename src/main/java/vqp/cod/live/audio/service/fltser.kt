/*
 * Runs a floating window over other apps that plays one audio Uri at a time. onStartCommand
 * creates the window once and passes the Uri to play, which replaces any earlier MediaPlayer,
 * fills in title and album art, and prepares asynchronously so playback starts from the prepared
 * callback. The window's buttons toggle that shared player or stop the service, and onDestroy
 * releases the player and removes the window.
 */
package vqp.cod.live.audio.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.ContentUris
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import vqp.cod.live.R

/**
 * The floating player: a small window over other apps that plays the audio Uri it is started
 * with (action "vqp.cod.liveACTION_START", extras "uri" and "id", the album id or "-1"). It shows
 * the album art and the title, toggles play and pause, can be dragged, and closes the service.
 */
class fltser : Service() {

    private var windowManager: WindowManager? = null
    private var window: View? = null
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without this action change nothing; START_NOT_STICKY keeps the system from
        // recreating the service after killing it.
        if (intent?.action == ACTION_START) {
            val uri = intent.getStringExtra("uri")?.let { Uri.parse(it) }
            // A missing uri extra ends the service instead of showing an empty window.
            if (uri == null) {
                stopSelf()
            } else {
                showWindow()
                // A missing or non-numeric id counts as -1, meaning no album art.
                play(uri, intent.getStringExtra("id")?.toLongOrNull() ?: -1L)
            }
        }
        return START_NOT_STICKY
    }

    private fun play(uri: Uri, albumId: Long) {
        // Releasing first keeps a second start from leaving the earlier track playing.
        releasePlayer()
        val view = window ?: return
        view.findViewById<TextView>(R.id.txt_title).text = uri.lastPathSegment
        val art = view.findViewById<ImageView>(R.id.albumArt)
        if (albumId != -1L) art.setImageURI(ContentUris.withAppendedId(ALBUM_ART, albumId))
        // Falls back to the default image when there is no album or when loading the album art
        // left no drawable.
        if (albumId == -1L || art.drawable == null) art.setImageResource(R.drawable.music_default)
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(this, uri)
            mediaPlayer.setOnPreparedListener { mp ->
                mp.start()
                // The icon is refreshed here because isPlaying stays false until preparation
                // finishes and start runs.
                showPlayState()
            }
            mediaPlayer.setOnCompletionListener { showPlayState() }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            // A Uri that cannot be opened ends the whole service, and onDestroy then releases the
            // player.
            stopSelf()
        }
        // the title of the track, where the media store or the file has one
        try {
            // A cursor whose first value is null or empty keeps the file-name title set above.
            contentResolver.query(uri, arrayOf("title"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.getString(0).isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.txt_title).text = cursor.getString(0)
                }
            }
        } catch (e: Exception) {
            // a file Uri, or a provider without a title column
        }
    }

    private fun showPlayState() {
        val playing = player?.isPlaying == true
        window?.findViewById<ImageView>(R.id.play_pause)
            ?.setImageResource(if (playing) R.drawable.pause_white else R.drawable.play_arrow_black_24dp)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showWindow() {
        if (window != null) return
        val manager = getSystemService(WINDOW_SERVICE) as WindowManager
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath, while touches on the window
        // still reach it.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        // With TOP|START gravity, x and y are offsets from the top-left corner, which the drag
        // code relies on.
        layoutParams.gravity = Gravity.TOP or Gravity.START
        val view = LayoutInflater.from(this).inflate(R.layout.lay_floating_player, null)
        view.findViewById<View>(R.id.play_pause).setOnClickListener {
            player?.let { if (it.isPlaying) it.pause() else it.start() }
            showPlayState()
        }
        view.findViewById<View>(R.id.close).setOnClickListener { stopSelf() }
        // dragging the window moves it
        var startX = 0f
        var startY = 0f
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the finger's offset from the window origin so the window doesn't jump
                    // under the finger on the first move.
                    startX = event.rawX - layoutParams.x
                    startY = event.rawY - layoutParams.y
                }
                MotionEvent.ACTION_MOVE -> {
                    layoutParams.x = (event.rawX - startX).toInt()
                    layoutParams.y = (event.rawY - startY).toInt()
                    manager.updateViewLayout(v, layoutParams)
                }
            }
            true
        }
        manager.addView(view, layoutParams)
        windowManager = manager
        window = view
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onDestroy() {
        releasePlayer()
        // Without removing the view, the overlay would stay on screen after the service ends.
        window?.let { windowManager?.removeView(it) }
        window = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "vqp.cod.liveACTION_START"
        private val ALBUM_ART = Uri.parse("content://media/external/audio/albumart")
    }
}
