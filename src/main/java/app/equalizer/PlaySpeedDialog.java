/*
 * Dialog that shows and changes the host video activity's playback speed with a seek bar, plus and
 * minus buttons, and a reset tap on the speed icon or the value. The seek bar works on a log
 * scale, while the buttons step linearly by 0.05x within 0.25x to 2.00x. Each change is written to
 * the activity first. syncSeekBar then reads the speed back, so the bar, the label and its colour
 * follow the activity's value. The activity reference is set in onCreateView, and the listeners
 * return early while it is null.
 */
package app.equalizer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import vqp.cod.live.R;
import vqp.cod.live.video.activity.VideoActivity;
import vqp.cod.live.widgets.RepeatingImageButton;

public class PlaySpeedDialog extends DialogFragment {
	public TextView speedText;
	public SeekBar speedSeekBar;
	public VideoActivity activity;
	/**
	 * Label colour used at exactly 1.00x; any other speed turns the label orange.
	 */
	public int normalColor;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public final void syncSeekBar() {
		// Inverse of the mapping in seekListener: progress = 100 * (log2(speed) + 1). So 0.5x
		// gives 0, 1.0x gives 100, 2.0x gives 200, and 1.5x gives about 158 after the cast
		// truncates.
		double pos = 100 * (Math.log(activity.getPlaybackSpeed()) / Math.log(2) + 1);
		speedSeekBar.setProgress((int) pos);
		updateSpeedText();
	}

	public final void updateSpeedText() {

		float currentSpeed = activity.getPlaybackSpeed();
		// Locale.US keeps a dot as the decimal separator, so 1.5 reads "1.50x" on every device
		// locale.
		speedText.setText(String.format(Locale.US, "%.2fx", currentSpeed));

		if (currentSpeed != 1.0f) {
			speedText.setTextColor(app.util.PlayerHelpers.getColor(getContext(), android.R.color.holo_orange_light));
		} else {
			speedText.setTextColor(normalColor);
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (VideoActivity) getActivity();

		View view = inflater.inflate(R.layout.dia_vi_play_speed, container);
		speedText = view.findViewById(R.id.playback_speed_value);
		speedSeekBar = view.findViewById(R.id.playback_speed_seek);

		// Tapping the outer holder view closes the dialog.
		view.findViewById(R.id.dialog_holder).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView speedIcon = view.findViewById(R.id.playback_speed_icon);
		RepeatingImageButton plus = view.findViewById(R.id.playback_speed_plus);
		RepeatingImageButton minus = view.findViewById(R.id.playback_speed_minus);

		// Runs before the listeners are attached. onProgressChanged also ignores changes the user
		// did not make, so setProgress from syncSeekBar never writes the speed back.
		syncSeekBar();
		speedSeekBar.setOnSeekBarChangeListener(seekListener);
		speedIcon.setOnClickListener(resetListener);
		plus.setOnClickListener(plusListener);
		minus.setOnClickListener(minusListener);
		
		speedText.setOnClickListener(resetListener);

		// Holding a button repeats its click through performClick, so each repeat steps another
		// 0.05x and resyncs the bar.
		minus.repeatListener = minusRepeatListener;
		minus.repeatInterval = 260;
		plus.repeatListener = plusRepeatListener;
		plus.repeatInterval = 260;

		normalColor = speedText.getCurrentTextColor();

		Dialog dialog = getDialog();
		
		if (dialog != null) {
			Window window = dialog.getWindow();
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		return view;
	}

	public final OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (activity == null) {
				return;
			}
			if (fromUser) {
				// Progress 100 is normal speed; every 100 steps doubles or halves it
				float speed = (float) Math.pow(2, ((progress / 100.0) - 1));
				activity.setPlaybackSpeed(speed);
				updateSpeedText();
			}
		}
	};

	public final OnClickListener resetListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// At normal speed there is nothing to reset.
			if (activity == null || activity.getPlaybackSpeed() == 1.0f) {
				return;
			}
			activity.setPlaybackSpeed(1.0f);
			syncSeekBar();
		}
	};

	public final OnClickListener plusListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (activity == null) {
				return;
			}
			adjustSpeed(PlaySpeedDialog.this, 0.05f);
			syncSeekBar();
		}
	};

	public final RepeatingImageButton.RepeatListener plusRepeatListener = new RepeatingImageButton.RepeatListener() {

		@Override
		public void onRepeat(View v, long duration, int repeatCount) {
			v.performClick();
		}
	};

	public final RepeatingImageButton.RepeatListener minusRepeatListener = new RepeatingImageButton.RepeatListener() {

		@Override
		public void onRepeat(View v, long duration, int repeatCount) {
			v.performClick();
		}
	};

	public final OnClickListener minusListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (activity == null) {
				return;
			}
			adjustSpeed(PlaySpeedDialog.this, -0.05f);
			syncSeekBar();
		}
	};
	
	/**
	 * Rounds the current speed to two decimals, snaps it to the 0.05 grid in the step's direction,
	 * then adds the step. Going up from 1.07: floor(1.075 / 0.05) = 21 gives 1.05, plus 0.05 is
	 * 1.10. Going down: ceil(1.065 / 0.05) = 22 gives 1.10, minus 0.05 is 1.05. The 0.005 margin
	 * keeps an on-grid speed such as 1.00 on its own step despite floating point division.
	 */
	public static void adjustSpeed(PlaySpeedDialog dialog, float amount) {
		double currentSpeed = dialog.activity.getPlaybackSpeed();
		currentSpeed = Math.round(currentSpeed * 100d) / 100d;
		// Snap to the 0.05 grid before stepping
		double speedChange;
		if (amount > 0) {
			speedChange = Math.floor((currentSpeed + 0.005d) / 0.05d) * 0.05d;
		} else {
			speedChange = Math.ceil((currentSpeed - 0.005d) / 0.05d) * 0.05d;
		}
		currentSpeed = speedChange + amount;
		float newSpeed = Math.round(currentSpeed * 100d) / 100f;
		// A step that would leave 0.25x to 2.00x is dropped, and the speed stays as it was.
		if (newSpeed < 0.25f || newSpeed > 2.00f) {
			return;
		}

		dialog.activity.setPlaybackSpeed(newSpeed);

	}
}
