/*
 * Hosts SettingsFragment in a plain AppCompatActivity. One test makes a 5 s and a 15 s tone with
 * the ffmpeg command line, lets MediaStoreProvider index them, and reads the song list before and
 * after raising the minimum length. The other clicks three preference rows and checks what each
 * opened. The settings-store singleton is cleared by reflection before and after every test.
 */
package app.settings

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.audio.loader.SongLoader
import app.dialog.ExcludedFoldersFragment
import app.filebrowser.PreferenceUtils
import app.equalizer.ExcludeDirFragment
import host.media.MediaStoreProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import vqp.cod.live.R

/** The settings tab: the minimum length leaves shorter songs out of the library; the list rows open their dialogs. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @get:Rule
    val storage = TemporaryFolder()

    /** A fresh process, before and after: the settings store is read again from the running application. */
    @Before
    @After
    fun freshSettingsStore() {
        // Sets the private static field instance to null through reflection.
        PreferenceUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun settings(): SettingsFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        // commitNow attaches the fragment before returning, so its preferences can be looked up at
        // once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun tone(name: String, seconds: Int) {
        val file = File(storage.root, "Music/$name.mp3").apply { parentFile!!.mkdirs() }
        // Generates a sine tone of the given length from ffmpeg's lavfi source, tagged with the
        // name as its title; ffmpeg must be on the path, and a nonzero exit fails the test.
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=$seconds",
            "-metadata", "title=$name", file.path).start()
        assertEquals(0, ffmpeg.waitFor())
    }

    @Test
    fun minimumLengthLeavesShorterSongsOut() {
        // The temporary folder becomes external storage, where tone writes under Music.
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        tone("short", 5)
        tone("long", 15)
        val fragment = settings()
        fun titles() = SongLoader.songsFromCursor(SongLoader.makeSongCursor(fragment.requireContext(), null, null)).map { it.title }.sorted()
        assertEquals(listOf("long", "short"), titles())
        // With a 10 s minimum, the 5 s tone drops out and the 15 s tone stays.
        fragment.findPreference<ListPreference>("key_min_duration")!!.value = "10"
        assertEquals(listOf("long"), titles())
    }

    @Test
    fun hiddenFolderRowsAndLicencesOpenTheirDialogs() {
        val fragment = settings()
        fun open(key: Int) {
            // Preference keys are string resources, resolved through the fragment.
            fragment.findPreference<Preference>(fragment.getString(key))!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        open(R.string.key_vid_hide_list)
        // The dialog fragments are added to the same manager that holds the settings fragment.
        assertTrue(fragment.parentFragmentManager.fragments.any { it is ExcludeDirFragment })
        open(R.string.key_mus_hide_list)
        assertTrue(fragment.parentFragmentManager.fragments.any { it is ExcludedFoldersFragment })
        open(R.string.key_license)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
