/*
 * Dialog that edits the subtitle text size and colour and shows both on a sample line as they
 * change. onCreate loads the palette and the saved style, and onCreateView puts that style on the
 * seek bar and sample. The seek bar listener and the colour adapter callback change the same
 * in-memory obj_subtitle. OK saves that object as JSON under "substyle" in the "localpref"
 * preferences, removes the dialog and calls the activity's applySubtitleStyle. Cancel removes the
 * dialog without saving.
 */
package app.equalizer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.video.folders.ColorAdapter;
import app.settings.SubtitleTypeToken;

import vqp.cod.live.R;
import vqp.cod.live.video.activity.VideoActivity;
import vqp.cod.live.video.model.obj_subtitle;

public class SubtitleStyleDialog extends DialogFragment implements ColorAdapter.Listener {
	public SeekBar sizeSeekBar;
	public TextView sizeText;
	public TextView sampleText;
	/**
	 * Working copy of the style; edits stay here until OK serialises it.
	 */
	public obj_subtitle subtitleStyle;
	public SharedPreferences prefs;
	public VideoActivity activity;
	/**
	 * Palette read from the subtitle_color array resource and handed to the swatch adapter.
	 */
	public int[] colors;
	public ColorAdapter colorAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colors = getContext().getResources().getIntArray(R.array.subtitle_color);
		colorAdapter = new ColorAdapter(getContext(), this.colors);
		// Swatch taps come back to this dialog through onColorSelected.
		colorAdapter.listener = this;
		this.prefs = getContext().getSharedPreferences("localpref", Context.MODE_PRIVATE);
		// Load the saved style; an empty entry means the default style
		obj_subtitle style;
		try {
			Gson gson = new Gson();
			String json = this.prefs.getString("substyle", "");
			style = "".equals(json) ? new obj_subtitle(20, Color.WHITE)
					: (obj_subtitle) gson.fromJson(json, new SubtitleTypeToken().getType());
		} catch (Exception e) {
			e.printStackTrace();
			style = new obj_subtitle(20, Color.WHITE);
		}
		this.subtitleStyle = style;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (VideoActivity) getActivity();

		View view = inflater.inflate(R.layout.dia_custom_sub, container);

		sizeText = view.findViewById(R.id.playback_speed_value);
		sampleText = view.findViewById(R.id.txt_sample);
		sampleText.setTextColor(subtitleStyle.getTxt_color());
		sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleStyle.getTxt_size());
		sizeText.setText(subtitleStyle.getTxt_size() + "");
		sizeSeekBar = view.findViewById(R.id.playback_speed_seek);
		// 40 steps cover the whole 14 to 40 sp range used by sizeListener.
		sizeSeekBar.setMax(40);
		// Inverse of the size mapping used in sizeListener
		int progress = (int) ((subtitleStyle.getTxt_size() - 14) / 0.65f);
		sizeSeekBar.setProgress(progress);
		sizeSeekBar.setOnSeekBarChangeListener(sizeListener);
		RecyclerView rv = view.findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		rv.setAdapter(colorAdapter);
		
		view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor editor = prefs.edit();
				// Saved before applySubtitleStyle runs. apply() updates the in-memory preferences
				// at once and writes to disk asynchronously.
				editor.putString("substyle", new Gson().toJson(subtitleStyle));
				editor.apply();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// Removing the fragment in a transaction closes the dialog.
				transaction.remove(SubtitleStyleDialog.this);
				transaction.commit();
				if (activity == null) {
					return;
				}
				activity.applySubtitleStyle();
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel drops the edits simply by not saving them, so the stored style is
				// unchanged.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(SubtitleStyleDialog.this);
				transaction.commit();
			}
		});

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);
			// With a transparent window, only the layout's own background shows.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return view;
	}
	
	
	
	/**
	 * A tapped swatch becomes the text colour, shown at once on the sample and saved with OK.
	 */
	@Override
	public void onColorSelected(int color) {
		subtitleStyle.setTxt_color(color);
		sampleText.setTextColor(color);
	}

	public final OnSeekBarChangeListener sizeListener = new OnSeekBarChangeListener() {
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
				// Progress 0..40 maps to a text size of 14..40 sp
				int val = (int) (14 + 0.65f * progress);
				subtitleStyle.setTxt_size(val);
				sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleStyle.getTxt_size());
				sizeText.setText(val + "");
			}
		}
	};
}
