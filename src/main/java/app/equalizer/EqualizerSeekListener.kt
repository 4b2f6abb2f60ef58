/*
 * Listens to the equalizer band SeekBars of a VideoEqualizerFragment. While the user drags,
 * selected progress steps are written into the fragment's eqBands. If the equalizer switch is on,
 * the bands are also pushed to its callback along with the current bass, treble and clarity
 * values. When the drag ends, the band list is saved as JSON in LibraryPrefs and a flag is set
 * there.
 */
package app.equalizer

import android.widget.SeekBar
import com.google.gson.Gson
import app.settings.LibraryPrefs
import vqp.cod.live.video.model.EffectsHolder

internal class EqualizerSeekListener(private val fragment: VideoEqualizerFragment) : SeekBar.OnSeekBarChangeListener {

    /**
     * fromUser is true only for user drags, so progress set from code is never forwarded.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // A null hit by any !! below is caught here and only printed.
        try {
            if (fromUser) {
                // Only pass on selected steps of the bar
                if (progress == 0 || progress == 50 || progress % 4 == 0) {
                    // Without a callback nothing is stored, not even the band progress.
                    if (fragment.callback == null) {
                        return
                    }
                    // seekBar.id indexes eqBands, so each bar's id must equal its band position.
                    fragment.eqBands!![seekBar.id].progress = progress
                    if (fragment.equalizerSwitch!!.isChecked) {
                        fragment.callback!!.onEqualizerChanged(
                            fragment.eqBands, fragment.equalizerSwitch!!.isChecked, fragment.bassProgress, fragment.trebleProgress, fragment.clarityProgress, "bar progress"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Saves eqBands as they stand, which hold the last step that passed the filter rather than the
     * exact release position.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {

        val gson = Gson()
        val eff = EffectsHolder(fragment.eqBands)
        val context = fragment.context!!
        // Creates the shared LibraryPrefs instance on first use.
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }
        val sharedPrefs =
            LibraryPrefs.instance!!.prefs
        val editor = sharedPrefs.edit()
        val json = gson.toJson(eff)
        editor.putString("eqKey", json)
        editor.apply()
        val context1 = fragment.context!!
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context1)
        }
        LibraryPrefs.instance!!.saveInt("v_eq_ind", 1)

    }
}
