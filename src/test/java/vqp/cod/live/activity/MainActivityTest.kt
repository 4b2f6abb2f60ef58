/*
 * Starts MainActivity as the system would, with external storage in a temporary folder,
 * MediaStoreProvider registered and PlaybackService bound through bindPlaybackService. The first
 * test checks that a VIEW intent resolves to MainActivity and waits for the service's queue and
 * play state. It then sends the notification-click intent and checks that the action is cleared
 * and the queue is left alone. The second test seeds the rating preferences so that Back shows the
 * rating dialog, and checks that the positive button opens the store page. idle polls the main
 * looper until a condition holds or a deadline passes.
 */
package vqp.cod.live.activity

import android.content.ComponentName
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import app.settings.LibraryPrefs
import host.media.MediaStoreProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import vqp.cod.live.bindPlaybackService

/** Another app's "open with": MainActivity takes an audio file or media URI and plays it; Back asks for a rating. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val storage = TemporaryFolder()

    @Test
    fun playsTheAudioFileOrMediaUriAnotherAppViews() {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        // Two files whose content is their own name; the test uses only their paths and titles.
        val songs = listOf("a", "b").map { File(storage.root, "Music/$it.mp3").apply { parentFile!!.mkdirs(); writeText(it) } }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Every data source reports 2000 ms with no preparation delay, so the player can prepare
        // any file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Reset so that nothing held in LibraryPrefs.instance by another test reaches this one.
        LibraryPrefs.instance = null
        val service = bindPlaybackService(app).get()
        // Looks up the provider id of b.mp3 by its path, to build the content URI for the second
        // case.
        val id = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data=?",
            arrayOf(songs[1].path), null)!!.use { it.moveToFirst(); it.getLong(0) }

        // Two cases, a file URI for a and a media content URI for b; each must end up as the only
        // song in the queue.
        for ((uri, title) in listOf(Uri.fromFile(songs[0]) to "a",
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id) to "b")) {
            // resolved through the manifest's intent filters, as the system hands it on
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg")
            // queryIntentActivities goes through the manifest's filters; the explicit component is
            // set only after this check.
            val target = app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name }
            assertTrue(MainActivity::class.java.name in target)
            view.component = ComponentName(app, MainActivity::class.java)
            val controller = Robolectric.buildActivity(MainActivity::class.java, view).setup()
            // Waits until the queue is exactly this song's title and playback is on; a song left
            // over from the first case would fail the second.
            idle { service.playingQueue.map { it.title } == listOf(title) && service.isPlaying }
            // the notification's tap opens the screen and leaves playback as it is
            controller.newIntent(Intent(app, MainActivity::class.java).setAction("vqp.cod.live.noti_click"))
            idle()
            // The handled intent's action must be cleared from the activity's current intent.
            assertNull(controller.get().intent.action)
            // The click leaves the queue unchanged.
            assertEquals(listOf(title), service.playingQueue.map { it.title })
            controller.pause().stop().destroy()
        }
    }

    /** Two days after the install, one launch before: the start and Back count the third, Back asks for a rating, "rate now" opens the store. */
    @Test
    fun backAsksForARatingOnceThreeLaunchesAreCounted() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds the rating prompt's preferences: one launch counted, and the install date two days
        // back (2 * 24 * 60 * 60 * 1000 = 172,800,000 ms). commit writes them at once, before the
        // activity starts.
        app.getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", 1)
            .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit()
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        LibraryPrefs.instance = null
        val service = bindPlaybackService(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle()
        // Back is sent straight to the activity as a key-down event.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button must open the store page for the app's package id.
        assertEquals("market://details?id=vqp.cod.live", shadowOf(controller.get()).nextStartedActivity.dataString)
        controller.pause().stop().destroy()
        service.destroy()
    }

    /**
     * Runs up to 200 rounds; each advances the main looper by 50 ms and runs due tasks, checks
     * done, then sleeps 10 ms for background threads. The default condition returns after the
     * first round.
     */
    private fun idle(done: () -> Boolean = { true }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        // Reached only if done never held within those rounds.
        throw AssertionError("timed out")
    }
}
