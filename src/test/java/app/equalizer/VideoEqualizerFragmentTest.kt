/*
 * Shows VideoEqualizerFragment over a Host activity that implements its EqualizerCallback,
 * recording each call's trigger tag and enabled flag and the latest band progress values. The test
 * turns the switch on, drags one band and picks a preset, checking both what reaches the host and
 * what lands in the "localpref" shared preferences: the enabled flag, the bands as Gson JSON under
 * "eqKey", and the preset index under "v_eq_ind". bars walks the view tree depth first, so the
 * band seek bars come out in layout order.
 */
package app.equalizer

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import app.settings.EffectsHolderTypeToken
import app.settings.LibraryPrefs
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vqp.cod.live.R
import vqp.cod.live.video.model.EffectsHolder
import vqp.cod.live.video.model.eqBand

/** The video equalizer sheet: the switch, the band bars and the presets reach the host and the preferences. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class VideoEqualizerFragmentTest {

    class Host : AppCompatActivity(), VideoEqualizerFragment.EqualizerCallback {
        val calls = ArrayList<String>()
        var bands: List<Int> = emptyList()

        override fun onEqualizerChanged(bands: ArrayList<eqBand>?, enabled: Boolean, bassProgress: Int,
                                        trebleProgress: Int, clarityProgress: Int, triggeredBy: String?) {
            // Each call is recorded as the trigger tag and the enabled flag, so the test can tell
            // switch calls from band calls.
            calls.add("$triggeredBy $enabled")
            // Only the progress of each band is kept.
            this.bands = bands!!.map { it.progress }
        }
    }

    private fun bars(view: View): List<SeekBar> =
        if (view is SeekBar) listOf(view) else if (view is ViewGroup) (0 until view.childCount).flatMap { bars(view.getChildAt(it)) } else emptyList()

    @Test
    fun switchBandsAndPresetsAreAppliedAndSaved() {
        // Resets the prefs singleton so the sheet starts from stored defaults.
        LibraryPrefs.instance = null
        val controller = Robolectric.buildActivity(Host::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val host = controller.setup().get()
        val sheet = VideoEqualizerFragment()
        sheet.show(host.supportFragmentManager, "eq")
        shadowOf(Looper.getMainLooper()).idle()
        val view = sheet.requireView()
        // The same preference file the sheet writes to.
        val prefs = host.getSharedPreferences("localpref", Context.MODE_PRIVATE)

        // Off by default: the mask covers the controls until the switch turns the equalizer on.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.mask).visibility)
        // Setting isChecked fires the switch's listener at once, so the checks below need no idle.
        view.findViewById<SwitchCompat>(R.id.equalizer_switch).isChecked = true
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.mask).visibility)
        assertEquals(true, prefs.getBoolean("vd_eq", false))
        assertEquals("btn_togle true", host.calls.last())

        // A drag on the third band (125 Hz) to 40 goes to the host; the release saves all bands as custom.
        val bar = bars(view)[2]
        // The listener the sheet put on the bar, called directly as a user drag that stops at 40.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onProgressChanged(bar, 40, true)
        listener.onStopTrackingTouch(bar)
        assertEquals("bar progress true", host.calls.last())
        assertEquals(40, host.bands[2])
        // The saved JSON is parsed with the same type token the app uses.
        val saved = Gson().fromJson<EffectsHolder>(prefs.getString("eqKey", ""), EffectsHolderTypeToken().type)
        assertEquals(40, saved.eqVals[2].progress)
        // After a band is released, the stored preset index is 1.
        assertEquals(1, prefs.getInt("v_eq_ind", 0))

        // A preset sets every bar to its values.
        view.findViewById<android.widget.Spinner>(R.id.spinner_preset).setSelection(5)
        // Idling lets the spinner deliver its selection to the sheet.
        shadowOf(Looper.getMainLooper()).idle()
        // All nine bars now hold preset 5's values, in layout order.
        assertEquals(listOf(85, 75, 65, 50, 50, 40, 35, 35, 50), bars(view).map { it.progress })
        assertEquals(5, prefs.getInt("v_eq_ind", 0))
    }
}
