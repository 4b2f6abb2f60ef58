/*
 * Dialog that shifts the host video activity's subtitle timing in 500 ms steps with plus and minus
 * buttons, which repeat while held. Tapping the value label resets the delay to zero. Each action
 * writes the new delay to the activity through updateSubtitleDelay, then re-reads it from the
 * activity's subtitle controller to refresh the label. Steps are kept within five minutes either
 * way, and with no controller present the delay is read as 0.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import vqp.cod.live.R;
import vqp.cod.live.video.activity.VideoActivity;
import vqp.cod.live.widgets.RepeatingImageButton;
import app.media.player.ui.video.folders.SubtitleController;

public class SubDelayDialog extends DialogFragment {
	public TextView delayText;
	public VideoActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows the controller's current delay, or "0 ms" when the activity has no subtitle
	 * controller.
	 */
	public final void updateDelayText() {
		SubtitleController controller = activity.subtitleController;
		long delay = 0;
		if (controller != null) {
			delay = controller.delay;
		}
		delayText.setText(delay + " ms");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (VideoActivity) getActivity();

		View view = inflater.inflate(R.layout.dia_sub_delay, container);
		// The layout reuses the speed dialog's view ids for the value and the buttons.
		delayText = view.findViewById(R.id.playback_speed_value);
		RepeatingImageButton plus = view.findViewById(R.id.playback_speed_plus);
		RepeatingImageButton minus = view.findViewById(R.id.playback_speed_minus);

		updateDelayText();
		plus.setOnClickListener(plusListener);
		minus.setOnClickListener(minusListener);
		delayText.setOnClickListener(resetListener);

		minus.repeatListener = minusRepeatListener;
		// Shorter than the speed dialog's 260, so holding a button runs through delays faster.
		minus.repeatInterval = 150;
		plus.repeatListener = plusRepeatListener;
		plus.repeatInterval = 150;

		delayText.getCurrentTextColor();

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return view;
	}

	public final OnClickListener plusListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (activity == null) {
				return;
			}

			adjustDelay(SubDelayDialog.this, 0.05F);
			updateDelayText();
		}
	};

	public final RepeatingImageButton.RepeatListener plusRepeatListener = new RepeatingImageButton.RepeatListener() {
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
			adjustDelay(SubDelayDialog.this, -0.05F);
			updateDelayText();
		}
	};

	public final RepeatingImageButton.RepeatListener minusRepeatListener = new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View v, long duration, int repeatCount) {
			v.performClick();
		}
	};

	public final OnClickListener resetListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (activity == null) {
				return;
			}
			// Reset goes through the same activity method as the steps, with a delay of 0.
			activity.updateSubtitleDelay(0);
			updateDelayText();
		}
	};

	/**
	 * Reads the current delay, using 0 when there is no controller, moves it by one step and
	 * writes it back through the activity.
	 */
	public static void adjustDelay(SubDelayDialog dialog, float amount) {
		SubtitleController controller = dialog.activity.subtitleController;
		long delay = 0;
		if (controller != null) {
			delay = controller.delay;
		}

		// Only the sign of amount matters: each step moves the delay by 500 ms
		delay = (long) (amount > 0.0F ? delay + 500.0F : delay - 500.0F);

		// Five minutes is 300,000 ms either way. Starting from 0, the delay reaches exactly
		// 300,000 after 600 presses; the next press gives 300,500, which is dropped, leaving the
		// delay unchanged.
		if (delay < -5 * 60 * 1000 || delay > 5 * 60 * 1000) {
			return;
		}
		
		dialog.activity.updateSubtitleDelay(delay);
	}
}
