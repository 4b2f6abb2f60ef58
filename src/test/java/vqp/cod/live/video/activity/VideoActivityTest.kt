/*
 * Drives VideoActivity and VideoPlaybackService with ShadowMediaPlayer giving every video its
 * length and prepare delay, so playback moves on as the main looper is idled. Each test opens the
 * screen through start(), which builds the intent, runs the lifecycle and hands the render view a
 * surface. The test then advances time with idle() and checks player state, the database, prefs or
 * views. Background tests call videoService() before start() so the activity's bind reaches an
 * instance the test holds. The LibraryPrefs and AppDatabase singletons are reset around every test
 * so none sees another's state.
 */
package vqp.cod.live.video.activity

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.audiofx.BassBoost
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.db.table.TableVideoDb
import app.settings.LibraryPrefs
import app.util.PlayerHelpers
import app.video.view.TextureRenderView
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import vqp.cod.live.MyApplication
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.model.BassTreble
import vqp.cod.live.video.model.ObjLastPlaylist
import vqp.cod.live.video.services.VideoPlaybackService

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {

    @get:Rule
    val storage = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clearing the singleton makes the activity build prefs for this test's application; tests
        // that seed prefs assign their own instance before start().
        LibraryPrefs.instance = null
        // every video the player opens lasts 1 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun tearDown() {
        AppDatabase.getInstance(app).close()
        // Nulls AppDatabase's private static instance by reflection, so the next getInstance opens
        // a new database for the next test instead of returning this closed one.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Set by start(), so the lifecycle calls in a test act on the activity started last.
     */
    private lateinit var controller: ActivityController<VideoActivity>

    /**
     * An empty file is enough, because length and prepare time come from the ShadowMediaPlayer
     * provider, not the content.
     */
    private fun video(name: String) = File(storage.root, name).apply { writeText("") }.path

    /** Starts the player screen on the list and gives its render view a surface, as the device would. */
    private fun start(paths: ArrayList<String>, index: Int = 0, saveList: Boolean = false): VideoActivity {
        val intent = Intent(app, VideoActivity::class.java)
            .putStringArrayListExtra(VideoActivity.EXTRA_PATHS, paths)
            .putExtra(VideoActivity.EXTRA_POSITION, index)
            .putExtra(VideoActivity.EXTRA_SAVE_LIST, saveList)
        controller = Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
        val activity = controller.get()
        // The render view must be the player view's first child, or the cast fails.
        val render = activity.playerView!!.getChildAt(0) as TextureRenderView
        // The listener is called directly with a 640x360 texture, and the idle after it runs the
        // posted work before start() returns.
        render.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 360)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The system's part of binding VideoPlaybackService for the player screen. */
    private fun videoService(): VideoPlaybackService {
        val bind = Intent(app, VideoPlaybackService::class.java)
        val service = Robolectric.buildService(VideoPlaybackService::class.java, bind).create().get()
        // Binding VideoPlaybackService's component now yields this instance's binder, so the
        // activity drives the same service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.component, service.onBind(bind))
        return service
    }

    /**
     * Runs everything due on the main looper while moving its clock forward by ms, which is how
     * playback time passes in these tests.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playsTheListInOrderAndClosesAfterTheLast() {
        val paths = arrayListOf(video("a.mp4"), video("b.mp4"))
        val activity = start(paths, saveList = true)
        assertTrue(activity.isPlayerPrepared)
        assertTrue(activity.isPlaying)
        assertEquals(paths[0], activity.currentPath)
        // With saveList true the list is stored as JSON under lastplylst and reads back as the
        // same paths.
        val saved = Gson().fromJson(LibraryPrefs.instance!!.prefs.getString("lastplylst", ""), ObjLastPlaylist::class.java)
        assertEquals(paths, saved.paths)

        // 1200 ms passes the 1 s length set in setUp, so the first video completes and the second
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(1, activity.playlistIndex)
        assertEquals(paths[1], activity.currentPath)
        assertTrue(activity.isPlaying)

        // The second video completes with none after it and no repeat set, so the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun draggingTheSeekBarSeeksThePlayer() {
        // A 20 s length gives the seek bar a wide range for the drag.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
        val activity = start(arrayListOf(video("a.mp4")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val bar = activity.findViewById<SeekBar>(vqp.cod.live.R.id.previewSeekBar)
        val label = activity.findViewById<TextView>(vqp.cod.live.R.id.player_overlay_time)
        val y = bar.height / 2f
        val drag = { action: Int, x: Float -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        drag(MotionEvent.ACTION_DOWN, bar.paddingLeft.toFloat())
        // The move lands 75% along the track between the paddings, and 0.75 × 20,000 ms gives the
        // 15,000 expected, within 500.
        drag(MotionEvent.ACTION_MOVE, bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.75f)
        assertTrue(activity.isPreviewing)
        // While previewing, the time label shows the dragged progress rather than the playing
        // position.
        assertEquals(PlayerHelpers.formatDuration(bar.progress), label.text.toString())
        val target = bar.progress
        assertEquals(15_000.0, target.toDouble(), 500.0)
        drag(MotionEvent.ACTION_UP, bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.75f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertFalse(activity.isPreviewing)
        assertTrue(activity.isPlaying)
        // After release the player seeks to the target and plays on, so 1000 ms later it sits near
        // target plus 1000.
        assertEquals(target + 1000.0, activity.playbackPosition.toDouble(), 300.0)
        assertEquals(activity.playbackPosition.toDouble(), bar.progress.toDouble(), 300.0)
    }

    @Test
    fun leftPlayingTheSoundGoesOnInTheServiceAndItsNotificationBringsTheScreenBack() {
        // videos of 60 s that take 100 ms to prepare; the system's part of binding the service
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 100) }
        val service = videoService()
        val paths = arrayListOf(video("a.mp4"), video("b.mp4"))
        val activity = start(paths)
        // After eight seconds less the 100 ms prepare, the sound stands near 7,900 ms when the
        // screen is left.
        idle(8000)
        // Home: the sound goes on in the service, its notification names the video and shows Pause
        controller.pause().stop()
        // Inflates the latest foreground notification's content view afresh on each call, so every
        // read sees the notification as it is now.
        val notification = { shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app)) }
        assertEquals("a.mp4", notification().findViewById<TextView>(R.id.trackname).text)
        assertEquals(R.drawable.pause_white, shadowOf(notification().findViewById<ImageView>(R.id.play_pause).drawable).createdFromResId)
        // the notification's buttons act on the sound
        val tap = { id: Int ->
            notification().findViewById<View>(id).performClick()
            service.onStartCommand(generateSequence { shadowOf(app).nextStartedService }.last(), 0, 1)
        }
        // tap clicks the view, drains the started services and hands the last intent to
        // onStartCommand, the delivery the system would make.
        tap(R.id.play_pause)
        idle(2000)
        assertFalse(service.isPlaying)
        tap(R.id.play_pause)
        idle(4000)
        // 7,900 ms before leaving, nothing during the 2,000 ms paused, then 4,000 ms of play give
        // 11,900.
        assertEquals(11_900.0, service.getCurrentPosition().toDouble(), 100.0)
        // its tap brings the screen back where the sound is; the service lets go
        notification().findViewById<View>(R.id.content).performClick()
        // The notification's tap started an activity intent, which the restarted screen receives
        // as a new intent before it resumes.
        controller.restart().newIntent(shadowOf(app).nextStartedActivity).resume()
        val dao = AppDatabase.getInstance(app).videoDao()
        // Sleeps in 20 ms steps, for up to 2 s, until the saved last position reaches 11,900,
        // giving writes off the main thread time to land.
        repeat(100) { if (dao.getLastPos(paths[0]) < 11_900) Thread.sleep(20) }
        idle(1000)
        assertFalse(service.isPlayerActive)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(activity.isPlaying)
        assertEquals(12_500.0, activity.playbackPosition.toDouble(), 300.0)
        assertNull(activity.playerView!!.snackBar)
        // left again: Next plays the following video, Close ends the sound
        controller.pause().stop()
        tap(R.id.next)
        // 200 ms covers the 100 ms prepare of b.mp4.
        idle(200)
        assertEquals("b.mp4", notification().findViewById<TextView>(R.id.trackname).text)
        assertTrue(service.isPlaying)
        tap(R.id.close)
        // Close ends the player at once and the service stops itself, with no idling needed.
        assertFalse(service.isPlayerActive)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun inTheBackgroundShufflePlaysEachVideoOnceAndPreviousGoesBackAndRepeatOneReplaysTheLast() {
        val service = videoService()
        val paths = arrayListOf(video("a.mp4"), video("b.mp4"), video("c.mp4"))
        // Starts on c.mp4, the last of three, and every video lasts 1 s as set in setUp.
        val activity = start(paths, index = 2)
        // Shuffle is switched on after start and before the screen is left, so the service plays
        // on in shuffle.
        activity.shuffleEnabled = true
        controller.pause().stop()
        // the titles the service plays, one entry each time it moves on, until it stops
        val played = arrayListOf(service.getCurrentTitle()!!)
        val playOn = { ms: Long ->
            repeat((ms / 50).toInt()) {
                idle(50)
                // Polling every 50 ms adds a title only when it differs from the last one
                // recorded, so each move to another video counts once.
                if (service.isPlayerActive && service.getCurrentTitle() != played.last()) played += service.getCurrentTitle()!!
            }
        }
        // 1100 ms lets c.mp4 end and a shuffled next one start, giving two entries.
        playOn(1100)
        assertEquals(2, played.size)
        // Previous goes back to c.mp4, the video played before.
        service.onStartCommand(Intent("action_previous"), 0, 1)
        playOn(4000)
        assertEquals("c.mp4", played[2])
        // The other two each play once, in any order, and then playback ends with every video
        // played.
        assertEquals(listOf("a.mp4", "b.mp4"), played.drop(3).sorted())
        assertFalse(service.isPlayerActive)

        // repeat-one on the last video plays it again
        start(paths, index = 2).playMode = 1
        controller.pause().stop()
        // 2500 ms spans more than two 1 s plays, yet c.mp4 is still playing and the service is
        // active.
        idle(2500)
        assertTrue(service.isPlayerActive)
        assertEquals("c.mp4", service.getCurrentTitle())
    }

    @Test
    fun startOverOnTheResumePromptPlaysFromTheBeginning() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val path = video("a.mp4")
        // A stored record that makes the video resume at 30 s.
        AppDatabase.getInstance(app).videoDao().insert(TableVideoDb(path, 0L, 30_000L, -1, -1, 0, -1, -1, "", 0L, 0L, 100))
        val activity = start(arrayListOf(path))
        idle(400)
        assertEquals(30_000.0, activity.playbackPosition.toDouble(), 500.0)
        // Clicking the resume snackbar's action seeks back to the beginning.
        activity.playerView!!.snackBar!!.view.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle(300)
        assertTrue(activity.playbackPosition < 500)
    }

    @Test
    fun aspectButtonSetsTheRatioThePlayerKeeps() {
        val activity = start(arrayListOf(video("a.mp4")))
        activity.findViewById<View>(R.id.btn_aspect).performClick()
        assertEquals(1, activity.playerView!!.getAspectRatio())
    }

    @Test
    fun sleepTimerKeypadKeepsToHoursAndMinutes() {
        val activity = start(arrayListOf(video("a.mp4")))
        activity.findViewById<View>(R.id.btn_sleep).performClick()
        idle(100)
        val dialog = activity.supportFragmentManager.findFragmentByTag("sleep")!!.requireView()
        val label = dialog.findViewById<TextView>(R.id.tim_pic_timetojump)
        // Keys 1, 2, 3 and tim_pic_30 are pressed in turn and the label reads 1h 23m. Delete then
        // removes the last digit, so 1-2-3 becomes 12m.
        for (key in intArrayOf(R.id.tim_pic_1, R.id.tim_pic_2, R.id.tim_pic_3, R.id.tim_pic_30)) dialog.findViewById<View>(key).performClick()
        assertEquals("1h 23m", label.text.trim())
        dialog.findViewById<View>(R.id.tim_pic_delete).performClick()
        assertEquals("12m", label.text.trim())
    }

    @Test
    fun nextIndexFollowsRepeatAndShuffle() {
        val activity = start(arrayListOf(video("a.mp4"), video("b.mp4"), video("c.mp4")), index = 2)
        // At the last of three with playMode 0 there is no next (-1); playMode 2 wraps to 0 and
        // playMode 1 stays on 2.
        assertEquals(-1, activity.computeNextIndex())
        activity.playMode = 2
        assertEquals(0, activity.computeNextIndex())
        activity.playMode = 1
        assertEquals(2, activity.computeNextIndex())

        activity.playMode = 0
        activity.shuffleEnabled = true
        activity.playbackHistory!!.clear()
        // Shuffle picks only from videos absent from playbackHistory: with 0 and 2 played, 1 is
        // the only choice, and once 1 is added nothing is left.
        activity.playbackHistory!!.addAll(listOf(0, 2))
        assertEquals(1, activity.computeNextIndex())
        activity.playbackHistory!!.add(1)
        assertEquals(-1, activity.computeNextIndex())
        // repeat all starts a new round once every video was played
        activity.playMode = 2
        // Under repeat all, a finished round starts over instead of giving -1, so the history no
        // longer holds all three.
        assertNotEquals(-1, activity.computeNextIndex())
        assertFalse(activity.playbackHistory!!.containsAll(listOf(0, 1, 2)))
    }

    @Test
    fun savedSubtitleFileIsShownWithItsDelay() {
        val path = video("movie.mp4")
        val srt = File(storage.root, "movie.srt")
        // Two cues: Hello from 0 to 400 ms and World from 400 to 900 ms.
        srt.writeText("1\n00:00:00,000 --> 00:00:00,400\nHello\n\n2\n00:00:00,400 --> 00:00:00,900\nWorld\n")
        LibraryPrefs.instance = LibraryPrefs(app)
        // The subtitle file is linked to the video by a prefs key made of the video path plus
        // subpathfile.
        LibraryPrefs.instance!!.prefs.edit().putString(path + "subpathfile", srt.path).commit()
        // A record for the path must exist, since the delay is read back from it below.
        AppDatabase.getInstance(app).videoDao().insert(TableVideoDb(path, 0L, 0L, -1, -1, 0, -1, -1, "", 0L, 0L, 100))

        val activity = start(arrayListOf(path))
        val controller = activity.subtitleController!!
        val subtitle = activity.findViewById<TextView>(vqp.cod.live.R.id.subtitle_view)
        assertEquals("Hello", controller.getText(100))
        activity.updateSubtitleDelay(500)
        // With a 500 ms delay, time 600 maps to cue time 100, which is still inside Hello.
        assertEquals("Hello", controller.getText(600))
        assertEquals(500L, AppDatabase.getInstance(app).videoDao().getRecord(path)!!.subDelay)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // After 250 ms of play the view shows what the controller gives for the current position.
        assertEquals(controller.getText(activity.playbackPosition), subtitle.text.toString())
    }

    @Test
    fun savedKnobsAreRestoredOnPrepare() {
        MyApplication.initialized = true
        LibraryPrefs.instance = LibraryPrefs(app)
        // vd_eq is true and BassTreble(30, 0, 0) is stored as JSON under basKey, which the
        // activity reads when the player prepares.
        LibraryPrefs.instance!!.prefs.edit().putBoolean("vd_eq", true)
            .putString("basKey", Gson().toJson(BassTreble(30, 0, 0))).commit()
        val activity = start(arrayListOf(video("a.mp4")))
        // bassBoost is private, so it is read by reflection.
        val boost = VideoActivity::class.java.getDeclaredField("bassBoost").apply { isAccessible = true }.get(activity) as BassBoost
        // The stored 30 becomes strength 300, ten times the saved value.
        assertEquals(300.toShort(), boost.roundedStrength)
        assertTrue(boost.enabled)
    }
}
