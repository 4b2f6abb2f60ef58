/*
 * Exercises PlaybackService directly: Robolectric creates it with a bare Application, and
 * MusicPlayerRemote, which the setup points at it, reaches it. Three songs get shadow media info
 * with their own durations, so playing a song to its end means advancing the main looper by that
 * duration. The service works on a player thread, a queue thread and the main looper, and idle
 * drains the first and the last in turn until both settle. The tests cover queue order, repeat and
 * shuffle, stopping, gapless handover, queue removal, saving and restoring, play counts and
 * history, the notification, media session commands and the home screen widgets.
 */
package vqp.cod.live.audio.service

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.audio.settings.MusicPlayerRemote
import app.filebrowser.PreferenceUtils
import app.filebrowser.model.Song
import app.media.player.music.service.MediaPlayerEngine
import app.media.player.music.service.MediaSessionCallback
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import app.util.PlayerHelpers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vqp.cod.live.R
import vqp.cod.live.audio.appwidgets.WidgetLarge
import vqp.cod.live.audio.appwidgets.WidgetMedium
import vqp.cod.live.audio.appwidgets.WidgetSml
import vqp.cod.live.db.AppDatabase

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

    /**
     * One application for the whole test; preferences and the database are read through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Three songs: the first two are on album 5 and the third on album 6, which the cover test
     * relies on.
     */
    private val songs = listOf(song(11, "One", 200_000), song(12, "Two", 180_000), song(13, "Three", 150_000, 6))
    private lateinit var controller: ServiceController<PlaybackService>
    private lateinit var service: PlaybackService

    /**
     * Each path is built from the title, so every song has its own Uri and its own media info.
     */
    private fun song(id: Int, title: String, duration: Long, album: Int = 5) =
        Song(id, title, 1, 2001, duration, "/music/$title.mp3", 0, album, "Album", 7, "Artist", "Composer")

    @Before
    fun setUp() {
        // The shared ImageLoader is set up for every test, and its memory cache is cleared
        // afterwards.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app))
        for (s in songs) {
            // The data source is built from the same Uri the service plays, so the shadow player
            // finds this song's duration.
            val source = DataSource.toDataSource(app, Uri.parse(PlaybackService.songUri(s)))
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(s.duration.toInt(), 0))
        }
        // The service is only created, not started; playback begins when a queue is opened.
        controller = Robolectric.buildService(PlaybackService::class.java).create()
        service = controller.get()
        // MusicPlayerRemote is pointed at this instance by hand, so its static calls reach it.
        MusicPlayerRemote.playbackService = service
        // Lets the service's startup work settle before any test begins.
        idle()
    }

    @After
    fun tearDown() {
        // Cleared first, so nothing left in MusicPlayerRemote reaches the destroyed service.
        MusicPlayerRemote.playbackService = null
        controller.destroy()
        ImageLoader.getInstance().clearMemoryCache()
        // The settings store outlives the test's application.
        PreferenceUtils.getInstance(app).prefs.edit().clear().commit()
    }

    /** Lets the player thread and the main thread run until neither has work left. */
    private fun idle() = repeat(4) {
        // Four rounds are run because work on one thread can post more to the other; each round
        // runs the player thread's tasks, then the main looper's.
        shadowOf(service.playerThread.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Plays the current song to its end. */
    private fun finishSong() {
        // Moves the clock on by the song's full length so its completion fires, then drains both
        // threads so the service acts on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MusicPlayerRemote.getCurrentSong().duration))
        idle()
    }

    @Test
    fun playsTheQueueAndMovesOnWhenASongEnds() {
        // Opens at index 0 and starts playing.
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        assertTrue(MusicPlayerRemote.isPlaying())
        assertEquals("One", MusicPlayerRemote.getCurrentSong().title)

        finishSong()
        assertEquals("Two", MusicPlayerRemote.getCurrentSong().title)
        // getPosition is the index in the queue.
        assertEquals(1, MusicPlayerRemote.getPosition())
        assertTrue(MusicPlayerRemote.isPlaying())
    }

    /** Repeat all wraps at either end, repeat one replays unless skipped, repeat off stays put. */
    @Test
    fun repeatModesPickTheNextAndPreviousSong() {
        // Opens at the last song without playing.
        MusicPlayerRemote.openQueue(songs, 2, false)
        idle()
        // Mode 1 repeats all, so from the last index the next one wraps to 0.
        service.setRepeatMode(1)
        assertEquals(0, service.getNextIndex(false))
        // Mode 2 repeats one: the next index is the same one unless forced, and when forced it
        // moves on and wraps.
        service.setRepeatMode(2)
        assertEquals(2, service.getNextIndex(false))
        assertEquals(0, service.getNextIndex(true))
        // Mode 0 is off: even when forced, the last song has no next, so the index stays at 2.
        service.setRepeatMode(0)
        assertEquals(2, service.getNextIndex(true))

        // From the first song with repeat all, previous wraps to the last.
        service.currentIndex = 0
        service.setRepeatMode(1)
        service.previous(true)
        idle()
        assertEquals("Three", MusicPlayerRemote.getCurrentSong().title)
    }

    /** Shuffle keeps the playing song first; turning it off brings back the order and the song. */
    @Test
    fun shuffleKeepsThePlayingSongAndRestoresTheOrder() {
        MusicPlayerRemote.openQueue(songs, 1, true)
        idle()
        // Shuffling moves the playing song, Two, to index 0 and shuffles the rest.
        service.setShuffleMode(1)
        assertEquals(0, service.currentIndex)
        assertEquals("Two", MusicPlayerRemote.getCurrentSong().title)
        // Compared as sets, because the order after index 0 is random.
        assertEquals(songs.toSet(), service.playingQueue.toSet())

        // Turning shuffle off restores the original order and puts the index back on Two, at 1.
        service.setShuffleMode(0)
        assertEquals(songs, service.playingQueue)
        assertEquals(1, service.currentIndex)
    }

    /** "Stop after this song" stops the service when the song ends; repeat off stops at the end. */
    @Test
    fun playbackStopsAfterTheSongWhenAsked() {
        // The last song with repeat off, so nothing follows when it ends.
        MusicPlayerRemote.openQueue(songs, 2, true)
        idle()
        finishSong()
        assertFalse(MusicPlayerRemote.isPlaying())
        assertEquals(2, service.currentIndex)
        // Reaching the end pauses playback, but the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf)

        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        // The pending quit intent arrives as a start command, which arms stopping after this song.
        controller.withIntent(Intent(PlaybackService.ACTION_PENDING_QUIT)).startCommand(0, 1)
        finishSong()
        assertFalse(MusicPlayerRemote.isPlaying())
        // Playback stops at One and doesn't move on to Two, and the service stops itself.
        assertEquals("One", MusicPlayerRemote.getCurrentSong().title)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** With gapless playback the queued player takes over and the queue moves on. */
    @Test
    fun gaplessPlaybackHandsOverToTheQueuedSong() {
        // Set before the queue opens, so the engine prepares the next player from the start.
        PreferenceUtils.getInstance(app).prefs.edit().putBoolean("gapless_playback", true).commit()
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        val engine = service.player as MediaPlayerEngine
        // With gapless on, the engine holds a second player, already prepared for Two.
        val queued = engine.nextMediaPlayer
        assertTrue(queued != null)

        finishSong()
        // When One ends, that queued player becomes the engine's current one.
        assertEquals(queued, engine.mediaPlayer)
        assertEquals("Two", MusicPlayerRemote.getCurrentSong().title)
    }

    /** Removing songs keeps the playing one; removing the playing one opens the next. */
    @Test
    fun removingSongsFromTheQueueKeepsPlaybackGoing() {
        // Opens at Two, index 1.
        MusicPlayerRemote.openQueue(songs, 1, true)
        idle()
        // Removing the song before the current one moves the index from 1 to 0 while Two plays on.
        MusicPlayerRemote.removeFromQueue(arrayListOf(songs[0]))
        idle()
        assertEquals(0, MusicPlayerRemote.getPosition())
        assertEquals("Two", MusicPlayerRemote.getCurrentSong().title)

        // Removing the playing song opens the one that followed it.
        MusicPlayerRemote.removeFromQueue(arrayListOf(songs[1]))
        idle()
        assertEquals("Three", MusicPlayerRemote.getCurrentSong().title)
        assertTrue(MusicPlayerRemote.isPlaying())
    }

    /** The queue and the song are saved and come back when the service starts again. */
    @Test
    fun theQueueIsRestoredAtTheNextStart() {
        // Opened at Two without playing.
        MusicPlayerRemote.openQueue(songs, 1, false)
        idle()
        // A second of main looper time lets the save be scheduled, and the queue thread then
        // writes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(service.queueThread.looper).idle()
        controller.destroy()

        // A fresh service instance has to rebuild the queue from what was saved.
        controller = Robolectric.buildService(PlaybackService::class.java).create()
        service = controller.get()
        idle()
        assertEquals(songs.map { it.title }, service.playingQueue.map { it.title })
        assertEquals("Two", service.currentSong.title)
    }

    /** A song counts as played once more than half of it was heard; every change is in the history. */
    @Test
    fun playsAreCountedAndKeptInTheHistory() {
        val db = AppDatabase.getInstance(app)
        // The count before the test, since the database may already hold rows.
        val history = db.musicHistoryDao().getPlayTimes().use { it.count }
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        // 110 of the 200 seconds heard
        service.playTimeTracker.timer.playedTime = 110_000
        // Each skip changes the song: One to Two, then Two to Three.
        service.next(true)
        idle()
        service.next(true)
        idle()
        // Three history rows: the opening of One and the two skips.
        assertEquals(history + 3, db.musicHistoryDao().getPlayTimes().use { it.count })
        db.musicCountDao().getCount(11).use { assertTrue(it.moveToFirst()) }
        // Two was skipped with none of it heard, so it has no count row.
        db.musicCountDao().getCount(12).use { assertFalse(it.moveToFirst()) }
    }

    /** While a song plays the service runs in the foreground with its notification; paused it may be dismissed. */
    @Test
    fun theNotificationShowsTheSongAndFollowsThePlayState() {
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        // The notification from the last startForeground call.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("One", shadowOf(notification).contentTitle)
        assertFalse(shadowOf(service).isForegroundStopped)

        MusicPlayerRemote.togglePlayback()
        idle()
        // Once paused, the service leaves the foreground but keeps its notification.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(shadowOf(service).notificationShouldRemoved)
    }

    /** Lock screen and headset commands given to the media session reach the player. */
    @Test
    fun mediaSessionCommandsControlPlayback() {
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        // A callback built on the service, as the media session would call it.
        val callback = MediaSessionCallback(service)
        callback.onSkipToNext()
        idle()
        assertEquals("Two", MusicPlayerRemote.getCurrentSong().title)
        callback.onPause()
        idle()
        assertFalse(MusicPlayerRemote.isPlaying())
    }

    /** Each widget asks the service for its own layout, filled with the playing song. */
    @Test
    fun widgetsShowThePlayingSong() {
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget runs the provider's update for a new medium widget.
        val medium = widgets.createWidget(WidgetMedium::class.java, R.layout.wid_medium)
        idle()
        val mediumView = widgets.getViewFor(medium)
        assertEquals("One", mediumView.findViewById<TextView>(R.id.txt_title).text.toString())
        // The medium layout has no clickable_area view.
        assertNull(mediumView.findViewById<View>(R.id.clickable_area))

        service.next(true)
        idle()
        // The large widget is made after the skip, so it shows Two.
        val large = widgets.createWidget(WidgetLarge::class.java, R.layout.wid_large)
        idle()
        val largeView = widgets.getViewFor(large)
        assertEquals("Two", largeView.findViewById<TextView>(R.id.txt_title).text.toString())
        // The large layout does have that view.
        assertTrue(largeView.findViewById<View>(R.id.clickable_area) != null)
    }

    /** An update that comes less than 200 ms after the last keeps the cover, and shows a new album's at once. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun quickWidgetUpdatesKeepTheCover() {
        val manager = AppWidgetManager.getInstance(app)
        val widgets = shadowOf(manager)
        val types = listOf(WidgetSml::class.java to R.layout.wid_sml, WidgetMedium::class.java to R.layout.wid_medium, WidgetLarge::class.java to R.layout.wid_large)
        // One widget of each size, in the order of types.
        val ids = types.map { (type, layout) -> widgets.createWidget(type, layout) }
        // each album's art, as loaded once already, at the sizes of the three widgets
        val art = mapOf(5L to Color.RED, 6L to Color.BLUE)
        for ((album, color) in art) for (size in listOf(100, 200, 300))
            // The key is the album art Uri followed by _WIDTHxHEIGHT; the single pixel of the 1×1
            // bitmap tells which album's art a widget shows.
            ImageLoader.getInstance().memoryCache.put("${PlayerHelpers.albumArtUri(album)}_${size}x$size", Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888))
        // One pixel per widget, or null where a widget has no bitmap cover.
        val covers = { ids.map { (widgets.getViewFor(it).findViewById<ImageView>(R.id.img_cover).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) } }
        // Sets the time of the last update on each widget's shared instance.
        val lastUpdate = { time: Long -> WidgetSml.instance.lastUpdateTime = time; WidgetMedium.instance.lastUpdateTime = time; WidgetLarge.instance.lastUpdateTime = time }
        // 0 makes the first update come long after the last one, so the covers load normally.
        lastUpdate(0)
        MusicPlayerRemote.openQueue(songs, 0, true)
        idle()
        // All three widgets show album 5's red.
        assertEquals(List(3) { art[5L] }, covers())
        for ((song, album) in listOf("Two" to 5L, "Three" to 6L)) {
            // every update from here on comes less than 200 ms after the last
            lastUpdate(Long.MAX_VALUE)
            service.next(true)
            idle()
            // Set again after the skip, so the launcher's update below also counts as quick.
            lastUpdate(Long.MAX_VALUE)
            // the launcher asks the widgets for their views again
            for ((i, type) in types.withIndex()) type.first.getDeclaredConstructor().newInstance().onUpdate(app, manager, intArrayOf(ids[i]))
            idle()
            assertEquals(song, MusicPlayerRemote.getCurrentSong().title)
            // Two keeps album 5's red; Three, on album 6, shows blue at once despite the quick
            // update. The song's title serves as the failure message.
            assertEquals(song, List(3) { art[album] }, covers())
        }
    }
}
