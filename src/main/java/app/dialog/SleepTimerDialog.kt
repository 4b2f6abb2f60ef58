/*
 * Lets the user pick a sleep-timer length in minutes and schedules an AlarmManager alarm that
 * starts PlaybackService with a quit action, or with a pending-quit action when the finish-last
 * checkbox is set. The minutes, the checkbox state and the alarm's elapsed-realtime deadline are
 * kept in preferences, and SleepCountDownTimer reads that deadline to show the remaining time.
 * createTimerIntent builds the PendingIntent used to probe for, schedule and cancel the alarm, and
 * SleepTimerButtonListener runs the set and cancel actions. The countdown is created in onCreate,
 * started from onViewCreated and cancelled on dismiss.
 */
package app.dialog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.constants.ViewIds
import app.filebrowser.PreferenceUtils
import app.filebrowser.SongActions
import app.audio.settings.MusicPlayerRemote
import es.dmoral.toasty.Toasty
import vqp.cod.live.R
import vqp.cod.live.audio.service.PlaybackService

class SleepTimerDialog : DialogFragment() {
    /**
     * Minutes chosen on the seek bar. It starts from the saved value, and the set action converts
     * it to milliseconds.
     */
    internal var selectedMinutes =0

    /**
     * The duration is fixed at construction as the stored deadline minus now. Example: a deadline
     * of 1,000,000 and a now of 400,000 give 600,000 ms, ticking once a second.
     */
    inner class SleepCountDownTimer :
        CountDownTimer((PreferenceUtils.getInstance(context).prefs.getLong("next_sleep_timer_elapsed_real_time", -1L) - SystemClock.elapsedRealtime()), 1000L) {

        /**
         * When the countdown ends, the cancel label stays visible only while the service is set to
         * stop after the current track.
         */
        override fun onFinish() {
            if (MusicPlayerRemote.playbackService?.stopAfterTrack == true) {
                requireView().findViewById<TextView>(ViewIds.txt_cancel).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(ViewIds.txt_cancel).visibility = View.INVISIBLE
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Skips the update once the fragment has no activity, before requireView or
            // requireContext are reached.
            if (activity == null) return
            // millisUntilFinished is divided down to seconds, the same unit that
            // updateSleepTimeText passes to formatDuration.
            requireView().findViewById<TextView>(ViewIds.txt_sleepin).text =  "${requireContext().getString(R.string.sleep_in)} ${SongActions.formatDuration(requireContext(), (millisUntilFinished / 1000))}"
            requireView().findViewById<TextView>(ViewIds.txt_cancel).text = requireContext().getString(android.R.string.cancel)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both controls share one listener class and are told apart by the which code.
        requireView().findViewById<Button>(ViewIds.btn_ok).setOnClickListener(SleepTimerDialog.SleepTimerButtonListener(0, this))
        requireView().findViewById<TextView>(ViewIds.txt_cancel).setOnClickListener(SleepTimerDialog.SleepTimerButtonListener(1, this))

        val finishLast = PreferenceUtils.getInstance(activity).prefs.getBoolean("sleep_timer_finish_music", false)
        requireView().findViewById<CheckBox>(ViewIds.check_finishlast).isChecked = finishLast
        // A pending stop intent means a timer is already running
        val pendingIntent: PendingIntent? = createTimerIntent(PendingIntent.FLAG_NO_CREATE)
        if (pendingIntent != null) {
            // The countdown runs only when the probe finds an intent for the restored checkbox
            // state.
            timerUpdater.start()
        }
        // Falls back to 30 minutes when no value has been saved.
        selectedMinutes = PreferenceUtils.getInstance(activity).prefs.getInt("last_sleep_timer_value", 30)
        updateSleepTimeText()
        requireView().findViewById<SeekBar>(ViewIds.playback_speed_seek).progress = selectedMinutes
        requireView().findViewById<SeekBar>(ViewIds.playback_speed_seek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Zero is pushed back to 1. Setting the progress calls this method again with 1,
                // and that call updates the text.
                if (progress < 1) {
                    requireView().findViewById<SeekBar>(ViewIds.playback_speed_seek).progress = 1
                    return
                }
                selectedMinutes = progress
                updateSleepTimeText()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // The value is saved only when a drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val editor = PreferenceUtils.getInstance(activity).prefs.edit()
                editor.putInt("last_sleep_timer_value", selectedMinutes)
                editor.apply()
            }
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here, while the fragment is attached and has a context. onDismiss relies on it
        // being initialized.
        timerUpdater = SleepCountDownTimer()
    }

    /**
     * Request code 0 is fixed. Intents match on their action, so which PendingIntent is found or
     * replaced depends on finishLast, by default the checkbox state at call time.
     */
    fun createTimerIntent(flags: Int, finishLast: Boolean = requireView().findViewById<CheckBox>(ViewIds.check_finishlast).isChecked): PendingIntent? {
        // setAction changes this intent and returns it, so the chosen action is the one the
        // PendingIntent carries.
        val serviceIntent =
         Intent(activity, PlaybackService:: class.java)
        val pendingIntent: PendingIntent? = PendingIntent.getService(
            activity,
            0,
            if (finishLast) serviceIntent.setAction(
                PlaybackService.ACTION_PENDING_QUIT
            ) else serviceIntent.setAction(PlaybackService.ACTION_QUIT), flags or PendingIntent.FLAG_IMMUTABLE
        )
        return pendingIntent
    }
    fun updateSleepTimeText() {
        // Example: 45 minutes is passed as 2700 seconds.
        requireView().findViewById<TextView>(ViewIds.txt_sleeptime).text =
            SongActions.formatDuration(
                requireContext(),
                (selectedMinutes * 60).toLong()
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so no container layout params apply.
        return inflater.inflate(R.layout.dia_mu_sleep,null,false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // which: 0 = set the timer, 1 = cancel the timer
    class SleepTimerButtonListener(private val which: Int, private val owner: Any) : View.OnClickListener {

        /**
         * The owner must be a SleepTimerDialog or the cast throws.
         */
        override fun onClick(view: View?){
            when(which){
                0 ->{
                    val dialog = (owner as SleepTimerDialog)
                    if (dialog.activity == null) return
                    // Saved so that the next dialog restores the checkbox and its probe looks for
                    // the matching action.
                    val finishMusic = dialog.requireView().findViewById<CheckBox>(ViewIds.check_finishlast).isChecked
                    val finishEditor = PreferenceUtils.getInstance(dialog.activity).prefs.edit()
                    finishEditor.putBoolean("sleep_timer_finish_music", finishMusic)
                    finishEditor.apply()
                    val selectedTime = dialog.selectedMinutes
                    // CANCEL_CURRENT drops any earlier matching intent, so a previous alarm for it
                    // will not fire; one set with the other checkbox state is cancelled too.
                    dialog.createTimerIntent(PendingIntent.FLAG_NO_CREATE, !finishMusic)?.let {
                        (dialog.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
                        it.cancel()
                    }
                    // Uses the current checkbox state, which matches the action just saved.
                    val pendingIntent: PendingIntent? = dialog.createTimerIntent(PendingIntent.FLAG_CANCEL_CURRENT)
                    // Example: 30 minutes gives now plus 1,800,000 ms.
                    val timeElapsed = SystemClock.elapsedRealtime() + selectedTime * 60 * 1000

                    val timeEditor = PreferenceUtils.getInstance(dialog.activity).prefs.edit()
                    timeEditor.putLong("next_sleep_timer_elapsed_real_time", timeElapsed)
                    timeEditor.apply()

                    val alarmManager: AlarmManager =   dialog.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    // ELAPSED_REALTIME_WAKEUP counts from boot, the same clock as the deadline the
                    // countdown reads.
                    alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        timeElapsed, pendingIntent
                    )
                    Toasty.info(
                        dialog.requireContext(),
                        dialog.requireContext().getString(R.string.timer_set),
                        Toast.LENGTH_SHORT
                    ).show()

                    dialog.dismiss()
                }
                1->{
                val dialog = (owner as SleepTimerDialog)
                    if (dialog.activity == null) return

                    val editor = PreferenceUtils.getInstance(dialog.activity).prefs.edit()
                    // -1 marks no pending deadline, the same default SleepCountDownTimer reads.
                    editor.putLong("next_sleep_timer_elapsed_real_time", -1L)
                    editor.apply()

                    // The alarm may have been set with either checkbox state.
                    for (finishLast in booleanArrayOf(true, false)) {
                    val timerIntent: PendingIntent? =
                        dialog.createTimerIntent(PendingIntent.FLAG_NO_CREATE, finishLast)
                    if (timerIntent != null) {
                        (dialog.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(
                            timerIntent
                        )
                        timerIntent.cancel()
                        // A toast is shown for each state that had a pending intent.
                        Toasty.info(
                            dialog.requireContext(),
                            dialog.requireContext().resources.getString(R.string.timer_canceled),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    }

                    val playbackService = MusicPlayerRemote.playbackService
                    // A stop-after-track request on the running service is cleared as well, with
                    // its own toast, so one cancel can show up to three toasts.
                    if (playbackService != null && playbackService.stopAfterTrack) {
                        playbackService.stopAfterTrack = false
                        Toasty.info(
                            dialog.requireContext(),
                            dialog.requireContext().resources.getString(R.string.timer_canceled),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    dialog.dismiss()
                }
            }
        }
    }
    /**
     * Assigned in onCreate and cancelled in onDismiss. It is started only when a pending alarm
     * intent is found.
     */
    lateinit var timerUpdater: SleepCountDownTimer
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops the ticks, which write to this dialog's views, once the dialog goes away.
        timerUpdater.cancel()
    }
}
