/*
 * Shows a bottom-sheet equalizer with three rotary knobs (bass, treble, clarity), an on/off
 * switch, a preset spinner and nine band seek bars, and reports every change to the host activity
 * through EqualizerCallback. onAttach takes the callback from the activity. onCreate builds the
 * band list at level 50 and loads knob levels from the "basKey" JSON in LibraryPrefs.
 * onViewCreated then binds the views and restores the switch from "vd_eq" and the preset from
 * "v_eq_ind". Each handler lazily creates the shared LibraryPrefs.instance before using it and
 * passes a tag string that names what triggered the change.
 */
package app.equalizer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.constants.ViewIds
import app.settings.BassTrebleTypeToken
import app.settings.EffectsHolderTypeToken
import app.settings.LibraryPrefs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import java.util.ArrayList
import vqp.cod.live.R
import vqp.cod.live.video.model.BassTreble
import vqp.cod.live.video.model.EffectsHolder
import vqp.cod.live.video.model.eqBand
import vqp.cod.live.widgets.roundbtn

/**
 * The host must be an Activity that implements EqualizerCallback; otherwise the cast in onAttach
 * throws.
 */
class VideoEqualizerFragment : BottomSheetDialogFragment(), roundbtn.OnProgressChangedListener {

    /**
     * Knob levels are loaded in onCreate, pushed into the knobs in onViewCreated, and afterwards
     * changed only by onProgressChanged.
     */
    internal var bassProgress: Int = 0
    internal var trebleProgress: Int = 0
    internal var clarityProgress: Int = 0
    private var bassKnob: roundbtn? = null
    private var trebleKnob: roundbtn? = null
    private var clarityKnob: roundbtn? = null
    private var mask: View? = null
    internal var callback: EqualizerCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ImageView>(ViewIds.img_close).setOnClickListener { dismiss() }
        trebleKnob = view.findViewById<View>(R.id.treble_knob) as roundbtn
        bassKnob = view.findViewById<View>(R.id.bass_knob) as roundbtn
        clarityKnob = view.findViewById<View>(R.id.clarity_knob) as roundbtn
        // Progress is set before the listeners are attached below, so restoring saved levels
        // cannot reach onProgressChanged.
        trebleKnob!!.progress = trebleProgress
        bassKnob!!.progress = bassProgress
        clarityKnob!!.progress = clarityProgress
        mask = view.findViewById(R.id.mask)
        bassKnob!!.setOnProgressChangedListener(this)
        trebleKnob!!.setOnProgressChangedListener(this)
        clarityKnob!!.setOnProgressChangedListener(this)
        equalizerSwitch = view.findViewById<View>(R.id.equalizer_switch) as SwitchCompat
        val stateContext = requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(stateContext)
        }
        // The default of false means a first launch shows the switch off and the mask over the
        // controls.
        val equalizer_state = LibraryPrefs.instance!!.prefs.getBoolean("vd_eq", false)
        setMaskVisible(!equalizer_state)
        // The switch is restored before its listener is attached, so this neither writes prefs nor
        // notifies the callback.
        equalizerSwitch!!.isChecked = equalizer_state
        equalizerSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            try {
                setMaskVisible(!isChecked)
                val ctx = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(ctx)
                }
                // commit() writes synchronously, unlike the apply() in saveBassTreble. The
                // callback receives the knobs' live progress rather than the filtered fields.
                LibraryPrefs.instance!!.prefs.edit().putBoolean("vd_eq", isChecked).commit()
                callback?.onEqualizerChanged(eqBands, isChecked, bassKnob!!.progress, trebleKnob!!.progress, clarityKnob!!.progress, "btn_togle")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        presetSpinner = view.findViewById<View>(R.id.spinner_preset) as Spinner
        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.video_presets_array, // Predefined equalizer presets
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            presetSpinner!!.adapter = adapter
        }
        presetSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    // Position 1 reloads the stored custom bands. Every other position copies row
                    // "position" of presetValues into the bands, and the loop reads only the first
                    // bandCount values of that row. For example, position 2 sets bands 6 to 8 to
                    // 35 and leaves the rest at 50.
                    when (position) {
                        // position 1 restores the saved custom band values
                        1 -> {
                            // If the fragment is detached, context is null and this throws; the
                            // outer catch then skips the save and the callback.
                            val ctx = context!!
                            if (LibraryPrefs.instance == null) {
                                LibraryPrefs.instance = LibraryPrefs(ctx)
                            }
                            val prefs = LibraryPrefs.instance!!
                            val gson = Gson()
                            var effectsHolder: EffectsHolder? = null
                            try {
                                effectsHolder = gson.fromJson(prefs.prefs.getString("eqKey", ""), EffectsHolderTypeToken().type)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // When parsing throws or yields null, eqBands keeps its current
                            // values.
                            if (effectsHolder != null) {
                                eqBands = effectsHolder.eqVals
                            }
                        }
                        else -> {
                            val vals = presetValues[position]
                            for (i in 0 until bandCount) {
                                eqBands!![i].progress = vals[i]
                            }
                        }
                    }
                    val ctx = context!!
                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(ctx)
                    }
                    // The index is read back at the end of onViewCreated to reselect this preset
                    // the next time the sheet opens.
                    LibraryPrefs.instance!!.saveInt("v_eq_ind", position)
                    // This notification is sent whether or not the switch is on.
                    callback?.onEqualizerChanged(eqBands, equalizerSwitch!!.isChecked, bassProgress, trebleProgress, clarityProgress, "spinner_preset")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // Moves the seek bars to the new band values. The safe call skips slots that
                // onViewCreated has not filled yet.
                try {
                    for (i in 0 until bandCount) {
                        val progress = eqBands!![i].progress
                        seekBars.get(i)?.progress = progress
                    }
                    if (callback == null) return
                    when {
                        // When the switch is on, a single selection produces a second
                        // notification, tagged "bar progress", after the one above.
                        equalizerSwitch!!.isChecked -> callback!!.onEqualizerChanged(eqBands, equalizerSwitch!!.isChecked, bassProgress, trebleProgress, clarityProgress, "bar progress")
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        val indexContext = requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(indexContext)
        }
        val vdEqIndex = LibraryPrefs.instance!!.prefs.getInt("v_eq_ind", 0)
        // Selecting the saved index is reported to onItemSelected, which reapplies that preset and
        // notifies the callback.
        presetSpinner!!.setSelection(vdEqIndex)
        for (i in 0 until bandCount) {
            var bar = SeekBar(context)
            var tv = TextView(context)
            // Only indices 0 to 8 map to layout bars. For a higher index, bar stays a fresh
            // SeekBar that is never shown.
            when (i) {
                0 -> {
                    bar = requireView().findViewById(R.id.seekBar1)
                    tv = view.findViewById(R.id.textView1)
                }
                1 -> {
                    bar = requireView().findViewById(R.id.seekBar2)
                    tv = view.findViewById(R.id.textView2)
                }
                2 -> {
                    bar = requireView().findViewById(R.id.seekBar3)
                    tv = view.findViewById(R.id.textView3)
                }
                3 -> {
                    bar = requireView().findViewById(R.id.seekBar4)
                    tv = view.findViewById(R.id.textView4)
                }
                4 -> {
                    bar = requireView().findViewById(R.id.seekBar5)
                    tv = view.findViewById(R.id.textView5)
                }
                5 -> {
                    bar = requireView().findViewById(R.id.seekBar6)
                    tv = view.findViewById(R.id.textView6)
                }
                6 -> {
                    bar = requireView().findViewById(R.id.seekBar7)
                    tv = view.findViewById(R.id.textView7)
                }
                7 -> {
                    bar = requireView().findViewById(R.id.seekBar8)
                    tv = view.findViewById(R.id.textView8)
                }
                8 -> {
                    bar = requireView().findViewById(R.id.seekBar9)
                    tv = view.findViewById(R.id.textView9)
                }
            }
            // Keeps the bar so preset changes in onItemSelected can move it.
            seekBars[i] = bar // to be used in changes
            // Replaces the layout id with the band index 0 to 8, so this bar can no longer be
            // found by its R.id afterwards.
            bar.id = i
            // The range 0 to 100 matches the band default of 50 and the preset values.
            bar.max = 100
            bar.progress = eqBands!![i].progress
            val frequency = bandFrequencies[i]
            val sfreq: String?
            sfreq = if (frequency >= 1000) "  " + frequency / 1000 + "<font color='cyan'> Khz  </font>" else """  $frequency<font color='cyan'> Hz  </font>"""
            val result: Spanned?
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(sfreq, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(sfreq)
            tv.text = result
            tv.textAlignment = View.TEXT_ALIGNMENT_CENTER

            // Set up listener for equalizer adjustment
            bar.setOnSeekBarChangeListener(EqualizerSeekListener(this))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The listener runs once the dialog is shown and expands the sheet fully instead of
        // leaving it at its peek height.
        dialog.setOnShowListener(ExpandSheetListener(dialog))
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is only taken from an Activity context. The cast throws ClassCastException
        // if the activity lacks EqualizerCallback.
        if (context is Activity) {
            callback = context as EqualizerCallback
        }
    }


    override fun onProgressChanged(croller: roundbtn, progress: Int) {
        // Only multiples of 4 pass: 13 is ignored, while 12 updates the matching field and
        // notifies the callback.
        if (progress % 4 != 0 && progress != 0) return
        when (croller.id) {
            R.id.bass_knob -> {
                bassProgress = progress
            }
            R.id.clarity_knob -> {
                clarityProgress = progress
            }
            R.id.treble_knob -> {
                trebleProgress = progress
            }
        }
        callback?.onEqualizerChanged(eqBands, equalizerSwitch!!.isChecked, bassProgress, trebleProgress, clarityProgress, "croller")
    }

    /**
     * Runs before onViewCreated, which needs eqBands and the three knob levels to be in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        knobLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        knobLayoutParams!!.weight = 1.0f
        knobLayoutParams!!.topMargin = 5
        knobLayoutParams!!.bottomMargin = 5
        knobLayoutParams!!.leftMargin = 5
        knobLayoutParams!!.rightMargin = 5
        knobLayoutParams!!.gravity = Gravity.CENTER
        eqBands = ArrayList()
        for (i in 0 until bandCount) {
            // Each band starts at 50, the middle of the 0 to 100 seek bar range.
            val eqBand = eqBand(i, 50)
            eqBands!!.add(eqBand)
        }

        val ctx = requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(ctx)
        }
        val prefs = LibraryPrefs.instance!!
        val gson = Gson()
        var bassTreble: BassTreble? = null
        try {
            // A missing or unparsable "basKey" leaves all three levels at 0.
            bassTreble = gson.fromJson(prefs.prefs.getString("basKey", ""), BassTrebleTypeToken().type)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (bassTreble != null) {
            bassProgress = bassTreble.bassProgress
            trebleProgress = bassTreble.trebleProgress
            clarityProgress = bassTreble.clarityProgress
        }
    }

    /**
     * The mask covers the controls while the equalizer is off. Making it clickable lets it absorb
     * touches so the controls beneath cannot be changed.
     */
    fun setMaskVisible(visible: Boolean) {
        mask!!.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        mask!!.isClickable = visible
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_vid_eq, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        // Cleared so that changes after detach are not delivered to the departed activity.
        callback = null
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // remove self when the configuration changes
        requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Stores the three knob levels as JSON under "basKey", the key onCreate reads. apply() writes
     * asynchronously.
     */
    override fun saveBassTreble() {
        val ctx = requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(ctx)
        }
        val prefs = LibraryPrefs.instance!!
        val bte = BassTreble(bassProgress, trebleProgress, clarityProgress)
        val gson = Gson()
        val json = gson.toJson(bte)
        val prefsEditor = prefs.prefs.edit()
        prefsEditor.putString("basKey", json)
        prefsEditor.apply()
    }

    internal class ExpandSheetListener(private val dialog: Dialog)
        : DialogInterface.OnShowListener {
        override fun onShow(di: DialogInterface) {
            // design_bottom_sheet is the container that the Material bottom-sheet dialog puts the
            // content into.
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

    }

    internal var equalizerSwitch: SwitchCompat? = null
    private var presetSpinner: Spinner? = null
    /**
     * The array is sized from bandCount when the fragment is constructed, and its slots stay null
     * until onViewCreated fills them.
     */
    private val seekBars: Array<SeekBar?> = arrayOfNulls(bandCount)
    /**
     * Holds bandCount bands from onCreate on. Preset 1 can replace the whole list with the stored
     * one.
     */
    internal var eqBands: ArrayList<eqBand>? = null

    //predefined presets
    val presetValues = arrayOf(intArrayOf(50, 50, 50, 50, 50, 50, 50, 50, 50, 50),
        intArrayOf(50, 50, 50, 50, 50, 50, 50, 50, 50, 50),

        intArrayOf(50, 50, 50, 50, 50, 50, 35, 35, 35, 25),
        intArrayOf(50, 50, 50, 50, 50, 50, 50, 50, 50, 50),
        intArrayOf(50, 50, 75, 65, 65, 65, 55, 50, 50, 50),
        intArrayOf(85, 75, 65, 50, 50, 40, 35, 35, 50, 50),
        intArrayOf(35, 50, 65, 70, 70, 70, 65, 60, 60, 60),
        intArrayOf(75, 75, 50, 50, 50, 50, 50, 50, 75, 75), intArrayOf(40, 60, 65, 65, 60, 50, 40, 40, 45, 45), intArrayOf(75, 65, 40, 35, 45, 60, 75, 80, 80, 80), intArrayOf(60, 55, 50, 45, 50, 60, 70, 75, 80, 80))

    interface EqualizerCallback {
        // triggeredBy names the source of the change; this file passes "btn_togle",
        // "spinner_preset", "bar progress" and "croller".
        fun onEqualizerChanged(bands: ArrayList<eqBand>?, enabled: Boolean, bassProgress: Int, trebleProgress: Int, clarityProgress: Int, triggeredBy: String?)
    }


    companion object {
        //band frequency in Hz
        var bandFrequencies = arrayOf(31, 63, 125, 250, 500, 1000, 2000, 4000, 8000)

        /**
         * Must stay at most 9 to match bandFrequencies and the nine seek bars that the when in
         * onViewCreated maps.
         */
        var bandCount = 9

    }
    private var knobLayoutParams: LinearLayout.LayoutParams? = null
}
