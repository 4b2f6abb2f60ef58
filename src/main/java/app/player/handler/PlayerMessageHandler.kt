/*
 * Dispatches the video activity's handler messages by their what code to refresh the seek bar and
 * time labels, hide controls, restore saved tracks, subtitles, equalizer and aspect ratio, record
 * the last played file, refresh play/pause state and fade out overlay views. Every branch reads or
 * writes state owned by the activity, mostly its player view and views fetched through
 * findViewByIdCached, and several branches create the shared LibraryPrefs instance on first use.
 * Only the seek bar branch posts a follow-up message to itself, which keeps a once-per-second
 * refresh loop running while playback continues. Unknown codes fall through, and every message is
 * reported as handled.
 */
package app.player.handler

import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import app.constants.ViewIds
import app.player.data.PlaybackRecordLookup
import app.equalizer.VideoEqualizerFragment
import app.settings.LibraryPrefs
import app.video.view.VideoView
import app.filebrowser.FileUtils
import com.github.rubensousa.previewseekbar.PreviewSeekBar
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import java.io.File
import vqp.cod.live.MyApplication
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.activity.VideoActivity
import vqp.cod.live.video.model.BassTreble
import vqp.cod.live.video.model.EffectsHolder
import vqp.cod.live.video.model.ObjLastPlayed
import vqp.cod.live.video.model.eqBand
import vqp.cod.live.widgets.StrokeTextView

/**
 * Handles timed UI and player messages sent to the activity's handler.
 */
class PlayerMessageHandler(@JvmField val activity: VideoActivity) : Handler.Callback {

    /**
     * Returns true on every path, so the message is always treated as consumed, whether it was
     * acted on or ignored.
     */
    override fun handleMessage(msg: Message): Boolean {
        // Once the activity is finishing, no branch runs, so a pending refresh is not rescheduled
        // and the loop ends.
        if (activity.isFinishing) return true

        when (msg.what) {
            2 -> { // refresh seek bar and time labels, then schedule the next refresh
                // Player state is read only when the player is prepared and its state is not idle;
                // otherwise the position counts as 0 and the next refresh waits a full 1000 ms.
                val currentPosition = if (activity.isPlayerPrepared && activity.playerView!!.getmMediaPlayer() != null && activity.playerView!!.currentState != VideoView.STATE_IDLE) {
                    // The playback position comes from the activity and the duration from the
                    // media player; both are converted to Int milliseconds for the seek bar and
                    // the formatter.
                    val p = activity.playbackPosition.toInt()
                    val d = activity.playerView!!.getmMediaPlayer()!!.duration.toInt()
                    (activity.findViewByIdCached(ViewIds.previewSeekBar) as PreviewSeekBar).max = d
                    // Progress is not written while gestureMode is 3 or a preview is showing, so
                    // an ongoing drag or preview keeps its thumb position.
                    if (activity.gestureMode != 3 && !activity.isPreviewing) {
                        (activity.findViewByIdCached(ViewIds.previewSeekBar) as PreviewSeekBar).progress = p
                    }
                    // Negative values leave the previous label text in place.
                    if (p >= 0) {
                        (activity.findViewByIdCached(ViewIds.player_overlay_time) as TextView).text = app.util.PlayerHelpers.formatDuration(p)
                    }
                    if (d >= 0) {
                        (activity.findViewByIdCached(ViewIds.player_overlay_length) as TextView).text = app.util.PlayerHelpers.formatDuration(d)
                    }
                    // The position read here also sets the delay for the next refresh.
                    p
                } else {
                    0
                }

                // The refresh continues only while playing and not previewing or in gestureMode 3;
                // pausing ends the loop, so code elsewhere must send message 2 again to restart
                // it.
                if (activity.gestureMode != 3 && !activity.isPreviewing && activity.isPlaying) {
                    val refresh = activity.uiHandler?.obtainMessage(2)
                    // The delay snaps the next refresh to the next whole second: at 12345 ms,
                    // 12345 % 1000 = 345, so the wait is 655 ms and the labels update near 13000
                    // ms.
                    activity.uiHandler?.sendMessageDelayed(refresh!!, 1000 - (currentPosition % 1000).toLong())
                }
            }

            1 -> { // hide the player controls
                // Passes false to hideControls.
                activity.hideControls(false)
            }

            56 -> { // restore saved audio/subtitle tracks or load a subtitle file
                // Any Throwable from the lookup, track selection or subtitle loading is printed
                // and the message dropped, so a failed restore does not stop playback.
                try {
                    if (!activity.isFinishing && activity.playerView != null && activity.trackInfoArray != null) {
                        // The saved record for the current path supplies the audio and subtitle
                        // track ids and the subtitle delay; a null record skips both track
                        // restores.
                        val lastParams = PlaybackRecordLookup.getPlayback(activity, activity.currentPath)
                        // Becomes true when at least one saved track is selected.
                        var playFast = false

                        val lastAudioId = lastParams?.audTrack
                        // Only non-negative ids count as saved tracks.
                        if (lastAudioId != null && lastAudioId >= 0) {
                            activity.selectTrack(lastAudioId, 2)
                            playFast = true
                        }

                        val lastSubId = lastParams?.subTrack
                        if (lastSubId != null && lastSubId >= 0) {
                            activity.selectTrack(lastSubId, 3)
                            playFast = true
                        } else {
                            // The shared preferences wrapper is created lazily on first use, here
                            // and in the other branches.
                            if (LibraryPrefs.instance == null) {
                                LibraryPrefs.instance = LibraryPrefs(activity)
                            }
                            // The key is the current path followed by "subpathfile"; the fallback
                            // default is returned when no subtitle file was stored for this video.
                            val temp = LibraryPrefs.instance!!.prefs.getString("" + activity.currentPath + "subpathfile", "sbflemis")!!
                            // With no stored subtitle path, a subtitle file is searched for from
                            // the video path, and the result is used only if it is longer than 3
                            // characters.
                            if (temp == "sbflemis") {
                                val p = FileUtils.findSubtitle(activity.currentPath)
                                if (p != null && p.length > 3) {
                                    activity.loadSubtitle(p, lastParams?.subDelay)
                                }
                            } else {
                                // A stored path is loaded with the saved delay without checking
                                // whether the file still exists.
                                activity.loadSubtitle(temp, lastParams?.subDelay)
                            }
                        }

                        // The player's fastForward is called only after a saved track has been
                        // selected.
                        if (playFast) {
                            activity.playerView!!.fastForward()
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            60 -> { // apply the saved equalizer settings
                // Skipped until MyApplication reports it is initialized; run only executes when
                // the player view is not null.
                if (!activity.isFinishing && MyApplication.initialized) {
                    activity.playerView?.run {
                        if (LibraryPrefs.instance == null) {
                            LibraryPrefs.instance = LibraryPrefs(activity)
                        }
                        // Saved equalizer values are applied only when the "vd_eq" preference is
                        // true.
                        if (LibraryPrefs.instance!!.prefs.getBoolean("vd_eq", false)) {
                            try {
                                val gson = Gson()
                                if (LibraryPrefs.instance == null) {
                                    LibraryPrefs.instance = LibraryPrefs(activity)
                                }
                                // A missing "eqKey" gives an empty string, which Gson parses to
                                // null, so the default bands below are used.
                                val savedEqVals = gson.fromJson<EffectsHolder>(LibraryPrefs.instance!!.prefs.getString("eqKey", ""), EffectsHolderToken().type)
                                val eqVals: ArrayList<eqBand> = if (savedEqVals == null) {
                                    val effArray = ArrayList<eqBand>()
                                    val bandLevels = VideoEqualizerFragment.bandFrequencies
                                    val numBands = VideoEqualizerFragment.bandCount
                                    // Builds one band per bandCount, each at level 50; with 5
                                    // bands this gives eqBand(0, 50) through eqBand(4, 50).
                                    repeat(numBands) { index -> effArray.add(eqBand(index, 50)) }
                                    effArray
                                } else {
                                    savedEqVals.eqVals
                                }

                                if (LibraryPrefs.instance == null) {
                                    LibraryPrefs.instance = LibraryPrefs(activity)
                                }
                                var bassVal = 0
                                var trebleVal = 0
                                var clarityVal = 0
                                // Parsed the same way from "basKey"; an empty or missing value
                                // yields null.
                                val temp = gson.fromJson<BassTreble>(LibraryPrefs.instance!!.prefs.getString("basKey", ""), BassTrebleToken().type)
                                // Bass, treble and clarity stay 0 when no saved value can be read.
                                if (temp != null) {
                                    bassVal = temp.bassProgress
                                    trebleVal = temp.trebleProgress
                                    clarityVal = temp.clarityProgress
                                }

                                // The band list and the three effect levels are passed together in
                                // one call, with a fixed label string.
                                activity.applyEqualizer(eqVals, true, bassVal, trebleVal, clarityVal, "on mediaplayer prepared")
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }
            }

            57 -> { // restore the saved aspect ratio for the current orientation
                if (!activity.isFinishing) {
                    if (activity.playerView != null) {
                        val p = activity.currentPath
                        // The orientation decides whether the stored portrait or landscape ratio
                        // is read for this path.
                        val isPortrait = !FileUtils.isLandscape(activity)
                        val aspectRatio = if (p != null) {
                            if (isPortrait) {
                                val dao = AppDatabase.getInstance(activity).videoDao()
                                val ratio: Int? = if (dao != null) {
                                    dao.getAspectRatioP(p)
                                } else {
                                    null
                                }
                                ratio!!
                            } else {
                                val dao = AppDatabase.getInstance(activity).videoDao()
                                val ratio: Int? = if (dao != null) {
                                    dao.getAspectRatioL(p)
                                } else {
                                    null
                                }
                                ratio!!
                            }
                        } else -1

                        // Only non-negative ratios are applied; otherwise the player keeps its
                        // current aspect ratio.
                        if (aspectRatio >= 0) {
                            activity.playerView!!.setAspectRatio(aspectRatio)
                        }
                    }
                }
            }

            63 -> { // remember the last played video
                // Nothing is recorded when there is no current path or its file does not exist on
                // disk.
                activity.currentPath?.let { path ->
                    val file = File(path)
                    if (file.exists()) {
                        var dur: Long = 0
                        // The duration stays 0 when no media player exists yet.
                        if (activity.playerView!!.getmMediaPlayer() != null) {
                            dur = activity.playerView!!.getmMediaPlayer()!!.duration
                        }

                        if (LibraryPrefs.instance == null) {
                            LibraryPrefs.instance = LibraryPrefs(activity)
                        }
                        val prefs = LibraryPrefs.instance!!
                        // Stores the path, the duration and the current playlist index.
                        val played = ObjLastPlayed(activity.currentPath!!, dur, activity.currentPlaylistIndex)
                        app.util.Helpers.debug(prefs, "saveLastPlayed")
                        val editor = prefs.prefs.edit()
                        // Saved as JSON under "lastplyed" and written asynchronously by apply.
                        editor.putString("lastplyed", Gson().toJson(played))
                        editor.apply()
                        // Posts the plain string "last_played", so only EventBus subscribers for
                        // String events receive it, after the write has been queued.
                        EventBus.getDefault().post("last_played")
                    }
                }
            }

            59 -> {
                // Calls showControls(0) only if the controls are already visible; the play/pause
                // state below is updated in all cases.
                if (!activity.isFinishing && activity.controlsVisible) {
                    activity.showControls(0)
                }
                VideoActivity.updatePlayPauseState(activity)
            }

            58 -> {
                // Only updates the play/pause state, without touching the controls.
                VideoActivity.updatePlayPauseState(activity)
            }

            33 -> { // fade out the secondary info overlay
                var v = activity.findViewByIdCached(ViewIds.player_overlay_info2) as LinearLayout?
                if (v != null && v.visibility == View.VISIBLE) {
                    // Each view starts its fade animation and is set INVISIBLE at once; the
                    // animation still plays the fade, and the view is re-fetched from the cache
                    // before its visibility changes.
                    v.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    v = activity.findViewByIdCached(ViewIds.player_overlay_info2) as LinearLayout?
                    v?.visibility = View.INVISIBLE
                }
                // Unlike the info layout, this view is cast without a null check.
                var temp = activity.findViewByIdCached(ViewIds.percent_text) as TextView
                if (temp.visibility == View.VISIBLE) {
                    temp.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    temp = activity.findViewByIdCached(ViewIds.percent_text) as TextView
                    temp.visibility = View.INVISIBLE
                }
            }

            3 -> { // fade out the info overlay and its texts
                // Hides the main info layout and both stroke text views; each is faded only if it
                // is VISIBLE, so views already hidden or gone are left alone.
                var infoView = activity.findViewByIdCached(ViewIds.player_overlay_info) as LinearLayout?
                if (infoView != null && infoView.visibility == View.VISIBLE) {
                    infoView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    infoView = activity.findViewByIdCached(ViewIds.player_overlay_info) as LinearLayout?
                    infoView?.visibility = View.INVISIBLE
                }
                var textInfoView1 = activity.findViewByIdCached(ViewIds.player_overlay_textinfo) as StrokeTextView
                if (textInfoView1.visibility == View.VISIBLE) {
                    textInfoView1.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    textInfoView1 = activity.findViewByIdCached(ViewIds.player_overlay_textinfo) as StrokeTextView
                    textInfoView1.visibility = View.INVISIBLE
                }
                var textInfoView2 = activity.findViewByIdCached(ViewIds.player_overlay_textinfo2) as StrokeTextView
                if (textInfoView2.visibility == View.VISIBLE) {
                    textInfoView2.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    textInfoView2 = activity.findViewByIdCached(ViewIds.player_overlay_textinfo2) as StrokeTextView
                    textInfoView2.visibility = View.INVISIBLE
                }
            }

            65 -> { // reset double-tap seeking and hide its indicators
                // Clearing the accumulated rewind and forward amounts and the pending seek
                // position makes the next double-tap start a new total.
                activity.rewindSeekTotal = 0
                activity.forwardSeekTotal = 0
                activity.pendingSeekPosition = 0
                var v = activity.findViewByIdCached(ViewIds.forwardDoubleTapTextView) as TextView?
                if (v!!.visibility == View.VISIBLE) {
                    v.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    v = activity.findViewByIdCached(ViewIds.forwardDoubleTapTextView) as TextView?
                    v?.visibility = View.INVISIBLE
                }
                v = activity.findViewByIdCached(ViewIds.backwardDoubleTapTextView) as TextView?
                if (v!!.visibility == View.VISIBLE) {
                    v.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    v = activity.findViewByIdCached(ViewIds.backwardDoubleTapTextView) as TextView?
                    v?.visibility = View.INVISIBLE
                }
                // Both seek animations are stopped after the indicators are hidden, whichever
                // direction was in use.
                activity.forwardAnimation.stop()
                activity.rewindAnimation.stop()
            }

            64 -> { // fade out the play/pause indicator
                // The indicator is faded and hidden only when it exists and is visible.
                val v = activity.findViewByIdCached(ViewIds.info_play) as AppCompatImageView?
                if (v != null && (activity.findViewByIdCached(ViewIds.info_play) as AppCompatImageView).visibility == View.VISIBLE) {
                    (activity.findViewByIdCached(ViewIds.info_play) as AppCompatImageView)
                        .startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                    (activity.findViewByIdCached(ViewIds.info_play) as AppCompatImageView?)
                        ?.visibility = View.INVISIBLE
                }
            }
        }
        return true
    }
}
