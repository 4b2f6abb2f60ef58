package n0.h

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LaunchCountTest {

    @Test
    fun launchesAreCountedInThePreferencesMainActivityReads() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("android_rate_pref_file", 0)
        // MainActivity's onCreate: 3 launches, 1 day after the install
        val rate = a.d(context)
        rate.c = 1
        rate.d = 3
        rate.c()
        val installed = rate.f
        rate.c()
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0))
        assertFalse(prefs.getInt("android_rate_launch_times", 0) >= rate.d)

        a.d(context).c()
        assertEquals(3, prefs.getInt("android_rate_launch_times", 0))
        assertEquals(installed, prefs.getLong("android_rate_install_date", 0L))
        assertEquals(installed, rate.f)
        assertTrue(prefs.getBoolean("android_rate_is_agree_show_dialog", true))
        // the day after the install has not come yet
        assertFalse(rate.b())
        assertTrue(rate.a(installed - 24L * 60 * 60 * 1000, 1))
    }
}
