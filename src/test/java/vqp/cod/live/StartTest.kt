/*
 * Boots the real application and MainActivity under Robolectric with native graphics. Before that
 * it prepares storage, permissions, the media provider, player durations and the service binding.
 * It then saves a screenshot of the first screen and clicks through the bottom navigation.
 * videoMetadata feeds ffprobe's readings for each file into ShadowMediaMetadataRetriever, and
 * mediaDurations reads the provider's audio and video rows to register each row's duration with
 * ShadowMediaPlayer. mediaDurations queries the provider, so it must run after
 * setupContentProvider, and the files must be in storage before either step.
 */
package vqp.cod.live

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.google.android.material.tabs.TabLayout
import host.media.MediaStoreProvider
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vqp.cod.live.activity.MainActivity
import vqp.cod.live.audio.fragment.PlayerFragment
import app.folderbrowser.LibraryFragment as FolderLibraryFragment

/**
 * The start (README): does the host's part (external storage, the media provider stand-in, the
 * music service's binding, media durations for the player), starts the manifest's launcher
 * activity through MyApplication and saves target/start.png. -Dmedia=DIR copies the files of DIR
 * into external storage (Music/), where the media provider stand-in indexes them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsOnTheMusicLibraryTabs() {
        val app = RuntimeEnvironment.getApplication()
        // No @Config overrides the application here, so this checks the manifest's application
        // class.
        assertTrue(app is MyApplication)
        // A fixed folder under target, emptied on each run, so files from an earlier run are not
        // indexed.
        val storage = File("target/storage").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // An empty or missing -Dmedia skips the copy; true overwrites files that already exist.
        System.getProperty("media")?.takeIf { it.isNotEmpty() }?.let { File(it).copyRecursively(File(storage, "Music"), true) }
        // Every file is probed, audio included; files without a video stream are skipped inside
        // videoMetadata.
        storage.walk().filter { it.isFile }.forEach(::videoMetadata)
        // Grants both the older storage permissions and the newer media ones, so either kind of
        // check passes.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_AUDIO,
            android.Manifest.permission.READ_MEDIA_VIDEO)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        mediaDurations(app)
        // Bound before the activity starts, so the activity's bindService reaches this service.
        val service = bindPlaybackService(app)

        // Uses the launcher intent the manifest declares rather than a hand-built one.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = main.get()
        // Runs pending main-thread work, so the screenshot shows the loaded screen.
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(activity.window.decorView, File("target/start.png"))

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // isShown needs the tab bar and all its parents to be visible.
        assertTrue(tabs.isShown && tabs.tabCount > 0)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.playerFragment) is PlayerFragment)
        // the bottom navigation opens the video library and settings, and returns to the music tabs
        for (id in listOf(R.id.action_videos, R.id.action_settings, R.id.action_music)) {
            // Each click is followed by idling, so the screen change finishes before the next
            // click.
            activity.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotNull(activity.findViewById<TabLayout>(R.id.tabLayout))
        // the app closes, so that no screen or player thread outlives this run
        main.pause().stop().destroy()
        // The service controller from bindPlaybackService is destroyed after the activity.
        service.destroy()
    }

    /** The device's media retriever, for videos: duration and frame size as ffprobe reads them. */
    private fun videoMetadata(file: File) {
        // With default=nw=1, ffprobe prints one key=value line per entry and no section headers.
        // If the tool can't be run, runCatching gives null and the file gets no metadata.
        val out = runCatching { ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height:format=duration", "-of", "default=nw=1", file.path).start().inputStream.bufferedReader().readText() }
            .getOrNull() ?: return
        // Lines without '=' are dropped; for example "duration=12.500000" becomes key "duration"
        // with value "12.500000".
        val values = out.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        // With only stream v:0 selected, a missing width means no video stream, so nothing is
        // registered.
        val width = values["width"] ?: return
        val path = file.path
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, values["height"])
        values["duration"]?.toDoubleOrNull()?.let {
            // Converts seconds to milliseconds and truncates: 12.5 becomes "12500".
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, (it * 1000).toLong().toString())
        }
    }

    /** The player's media: each indexed file, by content URI and by path, lasts its indexed duration. */
    private fun mediaDurations(context: Context) {
        // Audio and video rows alike get durations.
        for (table in listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
            // The columns are requested in this order, so indexes 0, 1 and 2 below are _ID, DATA
            // and DURATION.
            context.contentResolver.query(table, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DURATION), null, null, null)!!.use {
                while (it.moveToNext()) {
                    // Uses the provider's duration from column 2 and a preparation delay of 0.
                    val info = ShadowMediaPlayer.MediaInfo(it.getInt(2), 0)
                    val uri = ContentUris.withAppendedId(table, it.getLong(0))
                    // The same info is registered under three sources: the context-and-URI form,
                    // the URI string and the file path. The player finds it whichever way its data
                    // source was set.
                    for (source in listOf(DataSource.toDataSource(context, uri), DataSource.toDataSource(uri.toString()),
                        DataSource.toDataSource(it.getString(1)))) ShadowMediaPlayer.addMediaInfo(source, info)
                }
            }
    }

    private fun screenshot(view: View, file: File) {
        // Needs the decor view to be laid out already; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
