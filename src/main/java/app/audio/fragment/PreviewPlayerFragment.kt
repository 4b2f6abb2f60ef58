/*
 * Plays one local audio file, named by the "path" argument, in a preview screen with a play/pause
 * button, a 0–1000 seek bar and start and end time labels. onViewCreated builds a PreviewPlayer
 * and calls prepareAsync. When the player is ready it forwards to onPrepared, which fills the
 * labels, starts playback, requests transient audio focus and starts a Handler loop. In that loop
 * each REFRESH message calls updateProgress, which moves the bar and returns the delay before the
 * next message. Seek-bar drags set positionOverride and userSeeking, which updateProgress reads so
 * the display follows the finger; focus loss and the becoming-noisy broadcast pause playback.
 */
package app.audio.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import android.widget.Toast
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.folder.base.BaseFragment
import vqp.cod.live.R
import java.io.File

/**
 * The fragment is its own error, completion and seek-bar listener, but the prepared callback
 * reaches it through PreviewPlayer.
 */
class PreviewPlayerFragment : BaseFragment(false, 1), OnPreparedListener, OnErrorListener,
    OnCompletionListener, OnSeekBarChangeListener {
    private var fileUri: Uri? = null
    private var player: PreviewPlayer? = null
    private val TAG = "PreviewPlayerFragment"
    /**
     * Duration in milliseconds, read in onPrepared; it stays 0 until then, and while it is 0
     * updateProgress shows "--:--" instead of a position.
     */
    private var duration: Long = 0
    private var audioManager: AudioManager? = null
    /**
     * Set only when a transient focus loss paused a playing player, so a later gain resumes only
     * playback that focus loss itself stopped.
     */
    private var pausedByFocusLoss = false
    /**
     * -1 means no override; otherwise it is the millisecond position picked on the seek bar, shown
     * in place of the player's position during a drag.
     */
    private var positionOverride: Long = -1
    /**
     * elapsedRealtime of the last seek, used to throttle seeks during a drag.
     */
    private var lastSeekTime: Long = 0
    private var userSeeking = false
    /**
     * Assigned only on API 26 and above, and every read of it sits behind the same version check.
     */
    private lateinit var focusRequest: AudioFocusRequest
    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when output is about to move to the speaker, for example
     * when headphones are unplugged; playback is paused only if it is running.
     */
    private val noisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                player?.takeIf { it.isPlaying }?.apply {
                    pause()
                    updatePlayPauseButton() // will be on UI thread
                }
            }
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_audio_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument is required: a missing path throws at the !! below.
        val path = requireArguments().getString("path")
        fileUri = Uri.fromFile(File(path!!))
        val playPauseButton=requireView().findViewById<ImageButton>(ViewIds.playpause)

        val seekBar=requireView().findViewById<SeekBar>(ViewIds.seekbar)
        // A 0–1000 scale makes progress a per-mille of the duration, whatever the track length.
        seekBar.max = 1000

        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Create a media-focus request
        val mediaAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request asks for transient gain, accepts a delayed grant, and delivers focus
            // callbacks through a Handler on the thread that runs onViewCreated.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(mediaAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener, Handler())
                    .build()
        }

        playPauseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                player?.apply {
                    if (isPlaying) {
                        pause()
                    } else {
                        // startPlayback requests focus again before starting, because pause never
                        // abandons it.
                        startPlayback()
                    }
                    updatePlayPauseButton()
                }
            }
        })


        val filter = IntentFilter()
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // Registered here and unregistered in onDestroy.
        activity?.registerReceiver(noisyReceiver, filter)
        when {
            fileUri != null -> {
                // Only the prepared callback goes to the player itself, which forwards it to
                // onPrepared; errors and completion go straight to this fragment.
                if (player == null) {
                    player = PreviewPlayer()
                    player!!.fragment = this
                    player!!.setOnPreparedListener(player)
                    player!!.setOnErrorListener(player!!.fragment)
                    player!!.setOnCompletionListener(player!!.fragment)
                    try {
                        player?.apply {
                            this.setDataSource(fragment!!.requireContext(), fileUri!!)
                            // prepareAsync returns at once; playback begins only in onPrepared.
                            prepareAsync()
                        }

                    } catch (e: Exception) {
                        activity?.apply {
                            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                        activity?.supportFragmentManager?.apply {
                            val ft = beginTransaction()
                            ft.remove(this@PreviewPlayerFragment)
                            ft.commit()
                        }
                    }
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Dropping the pending REFRESH message ends the refresh loop before the player is
        // released.
        handler.removeMessages(REFRESH)
        // Focus is abandoned only if a player still exists.
        player?.let {
            it.release()
            player = null
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager?.abandonAudioFocusRequest(focusRequest)
            }
            else
            {
                audioManager?.abandonAudioFocus(focusListener)
            }
        }
        noisyReceiver?.apply {
            this@PreviewPlayerFragment.activity?.unregisterReceiver(noisyReceiver)
        }

        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPrepared(mp: MediaPlayer?) {
        // Skips all view work if the activity is already finishing, because requireView could fail
        // there.
        if (requireActivity().isFinishing) {
            return
        }


        player = mp as PreviewPlayer
        // If we don't have valid metadata, just use the Uri
        if (TextUtils.isEmpty(requireView().findViewById<TextView>(ViewIds.txt_title).text)) {
            requireView().findViewById<TextView>(ViewIds.txt_title).text =
                fileUri!!.lastPathSegment
        }

        // An empty artist label is hidden rather than shown blank.
        if (TextUtils.isEmpty(requireView().findViewById<TextView>(ViewIds.txt_artist).text)) {
            requireView().findViewById<TextView>(ViewIds.txt_artist).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.txt_artist).visibility = View.VISIBLE
        }


        player?.start()
        duration = player!!.duration.toLong()
        // The seek bar is made visible, and the end time set, only for a nonzero duration;
        // formatDuration is given whole seconds.
        if (duration != 0L) {

            requireView().findViewById<SeekBar>(ViewIds.seekbar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.txtendtime).text =
                SongActions.formatDuration(requireContext(), duration / 1000)

        }
        // The listener is attached only after preparation, so a drag can never seek an unprepared
        // player.
        requireView().findViewById<SeekBar>(ViewIds.seekbar).setOnSeekBarChangeListener(this)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager?.requestAudioFocus(focusRequest)
        }
        else
        {
            audioManager?.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
        // The first refresh runs 200 ms after playback starts, and each later delay comes from
        // updateProgress.
        scheduleRefresh(200)
        updatePlayPauseButton()
    }

    private fun startPlayback() {
        try {
            player?.apply {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager?.requestAudioFocus(focusRequest)
                }
                else
                {
                    audioManager?.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    )
                }
                start()
                scheduleRefresh(200)
            }

        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // Completion fills the bar; updatePlayPauseButton then stops the refresh loop because the
        // player is no longer playing.
        requireView().findViewById<SeekBar>(ViewIds.seekbar).progress = 1000
        updatePlayPauseButton()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        activity?.apply {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show()
        }


        activity?.supportFragmentManager?.apply {
            val ft = beginTransaction()
            ft.remove(this@PreviewPlayerFragment)
            ft.commit()
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true
    }

    /**
     * Media player that hands its prepared callback to the owning fragment.
     */
    private class PreviewPlayer : MediaPlayer(), OnPreparedListener {
        var fragment: PreviewPlayerFragment? = null
        override fun onPrepared(mp: MediaPlayer) {
            fragment!!.onPrepared(mp)
        }
    }

    /**
     * Schedules an update of the current track position.
     * @param delay The delay to wait before updating the progress.
     */
    private fun scheduleRefresh(delay: Long) {
        // obtainMessage does not enqueue, so removing first and then sending leaves exactly one
        // REFRESH pending.
        val msg = handler.obtainMessage(REFRESH)
        handler.removeMessages(REFRESH)
        handler.sendMessageDelayed(msg, delay)
    }

    private val REFRESH = 1
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and every progress
     * update runs there.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                REFRESH -> {
                    val next: Long = updateProgress()
                    scheduleRefresh(next)
                }
            }
        }
    }

    /**
     * Does some math magic to update the current position in the track.
     */
    private fun updateProgress(): Long {
        // Returns the delay in milliseconds until the next refresh; 500 is used whenever there is
        // nothing precise to time.
        if (player == null) {
            return 500
        }
        try {
            // A pending seek-bar override takes precedence over the player's real position.
            var pos: Long = positionOverride;
            if (positionOverride < 0)
                pos = player!!.currentPosition.toLong()
            if ((pos >= 0) && (duration > 0)) {
                requireView().findViewById<TextView>(ViewIds.txt_starttime).text =
                    SongActions.formatDuration(
                        requireContext(),
                        pos / 1000
                    )
                // Example: pos 30000 with duration 120000 gives progress 250, a quarter of the
                // bar.
                val progress: Int = (1000 * pos / duration).toInt()
                if (!userSeeking) {
                    requireView().findViewById<SeekBar>(ViewIds.seekbar).progress = progress
                }
                if (player!!.isPlaying) {
                    requireView().findViewById<TextView>(ViewIds.txt_starttime).visibility=View.VISIBLE
                } else {
                    if (!userSeeking) {
                        // While paused and not dragging, each 500 ms call toggles the start time,
                        // so the label blinks.
                        requireView().findViewById<TextView>(ViewIds.txt_starttime).visibility = if ((requireView().findViewById<TextView>(ViewIds.txt_starttime).visibility != View.INVISIBLE)) View.INVISIBLE else View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(ViewIds.txt_starttime).visibility=View.VISIBLE
                    }
                    return 500
                }
            } else {
                requireView().findViewById<TextView>(ViewIds.txt_starttime).text="--:--"
                if (!userSeeking) {
                    requireView().findViewById<SeekBar>(ViewIds.seekbar).progress = 1000
                }
            }
            //Return the remaining ms
            val remaining = 1000 - pos % 1000
            var width: Int = requireView().findViewById<SeekBar>(ViewIds.seekbar).width
            if (width == 0) {
                // A bar that is not yet laid out reports width 0, so 320 px stands in to avoid
                // dividing by zero.
                width = 320
            }
            // Milliseconds per pixel of bar width. Example: 180000 ms over 600 px gives 300, which
            // is returned because it is below 655. If only 100 ms remain, 100 is returned instead,
            // and results under 20 are raised to 20.
            val smoothRefreshTime = duration / width
            if (smoothRefreshTime > remaining) return remaining
            return if (smoothRefreshTime < 20) 20 else smoothRefreshTime
        } catch (ex: Exception) {
        }
        return 500
    }

    private fun seekToPosition(forcePlay: Boolean) {
        app.util.Helpers.debug(this, "seekToPos()")
        val now: Long = SystemClock.elapsedRealtime()
        // During a drag, seeks happen at most every 800 ms; a release always seeks, so playback
        // goes on from where the bar was let go.
        if (forcePlay || now - lastSeekTime > 800) { // seek at most once every 0.8 sec, or always when forced
            lastSeekTime = now
            try {
                if (player == null) {
                    return
                }
                player?.apply {
                    // seekTo takes whole milliseconds, so the override is narrowed to Int.
                    seekTo(positionOverride.toInt());
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Outside a drag, as with key-driven bar changes, the display is refreshed at once and
            // the override is cleared; during a drag it stays for updateProgress.
            if (!userSeeking) {
                updateProgress();
                positionOverride = -1;
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set by updateProgress arrives with fromUser false and is ignored, so refreshing
        // never triggers a seek.
        if (!fromUser) {
            return
        }
        // Example: duration 200000 and progress 250 give an override of 50000 ms.
        positionOverride= duration * progress / 1000

        app.util.Helpers.debug(this, "progress changed duration=" + duration + " progress=" + progress + " mPosOverride=" + positionOverride)
        if ((positionOverride >= 0) && (duration > 0)) {

            requireView().findViewById<TextView>(ViewIds.txt_starttime).text =
                SongActions.formatDuration(requireContext(), (positionOverride / 1000))

        }
        seekToPosition(false);
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Zeroing the timestamp lets the first move of a drag seek at once, since elapsedRealtime
        // is always far past 800.
        lastSeekTime = 0;
        userSeeking = true;
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // A release always seeks to the final override before it is cleared and normal tracking
        // resumes.
        seekToPosition(true);
        positionOverride = -1;
        userSeeking = false;
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if ((player == null)) {
            // If a focus change arrives after the player is gone, the focus is simply given up on
            // API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager?.abandonAudioFocusRequest(focusRequest)
            }
            return@OnAudioFocusChangeListener
        }

        when (focusChange) {

            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss pauses and clears the flag, so a later gain does not resume
                // playback.
                pausedByFocusLoss = false
                player?.pause()
            }
            // Ducking is handled like a transient loss: playback pauses rather than lowering the
            // volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (player!!.isPlaying) {
                    pausedByFocusLoss = true
                    player!!.pause()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false
                    // Resumes through startPlayback, which requests focus again and restarts the
                    // refresh loop.
                    startPlayback()
                }
            }
        }
    }

    /**
     * Needs a non-null player; when playback is stopped it also cancels the refresh loop, which
     * startPlayback or onPrepared restarts.
     */
    private fun updatePlayPauseButton() {
        // Update the play-pause button.
        if (player!!.isPlaying) {
            requireView().findViewById<ImageButton>(ViewIds.playpause)
                .setImageResource(R.drawable.pause_white)
        } else {
            requireView().findViewById<ImageButton>(ViewIds.playpause)
                .setImageResource(R.drawable.play_arrow_black_24dp)
            handler.removeMessages(REFRESH)
        }
    }
}
