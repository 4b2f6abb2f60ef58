/*
 * Abstract keypad dialog for entering a duration, with digit keys, "00" and "30" keys, delete,
 * cancel and OK. Every key press goes through appendDigit. It keeps one string of typed digits and
 * re-splits it from the right into seconds, minutes and hours, then shows text such as "1h 23m
 * 45s". Subclasses supply the title, the themed icon attribute and onConfirm, which reads the
 * hours, minutes and seconds strings. maxDigits, 6 by default, decides whether seconds are part of
 * the entry. A key that gains focus turns orange and returns to the label's colour when it loses
 * focus.
 */
package app.equalizer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import vqp.cod.live.R;

public abstract class TimePickerDialog extends DialogFragment implements OnClickListener, OnFocusChangeListener {
	public int normalColor;
	public TextView timeText;
	/**
	 * One- or two-digit pieces cut from digits; an empty string means nothing was typed for that
	 * unit.
	 */
	public String hours = "";
	public String minutes = "";
	public String seconds = "";
	/**
	 * Every character typed so far, in order; the three fields and the label are rebuilt from it
	 * on each change.
	 */
	public String digits = "";
	/**
	 * Limit on the length of digits. With 6 the entry is hh mm ss; with 4 or fewer it is only hh
	 * mm.
	 */
	public int maxDigits = 6;
	public abstract int getTitleRes();
	public abstract int getIconAttr();
	public abstract void onConfirm();
	
	public String displayText;


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Examples: "" gives "", "5" gives "5", "12345" gives "45".
	 */
	public final String lastTwoChars(String str) {
	    return (str.length() == 0)
	            ? ""
	            : (str.length() == 1)
	            ? str
	            : str.substring(str.length() - 2);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dia_vi_time_picker, container);
		timeText = view.findViewById(R.id.tim_pic_timetojump);
		
		TextView title = view.findViewById(R.id.tim_pic_title);
		title.setText(getTitleRes());
		ImageView icon = view.findViewById(R.id.tim_pic_icon);
		// Resolve the icon attribute against the current theme
		Context context = getActivity();
		// Looks up the subclass's attribute id in the current theme. When it resolves to nothing,
		// getResourceId returns the default 0.
		TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{getIconAttr()});
		int resourceId = array.getResourceId(0, 0);
		// A TypedArray must be recycled once its values are read.
		array.recycle();
		icon.setImageResource(resourceId);
		
		
		view.findViewById(R.id.tim_pic_1).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_1).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_2).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_2).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_3).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_3).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_4).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_4).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_5).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_5).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_6).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_6).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_7).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_7).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_8).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_8).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_9).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_9).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_0).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_0).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_00).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_00).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_30).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_30).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_cancel).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_cancel).setOnFocusChangeListener(this);

		
		view.findViewById(R.id.tim_pic_delete).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_delete).setOnFocusChangeListener(this);
		
		view.findViewById(R.id.tim_pic_ok).setOnClickListener(this);
		view.findViewById(R.id.tim_pic_ok).setOnFocusChangeListener(this);

		// The time label's colour, which keys take back in onFocusChange when they lose focus.
		normalColor = timeText.getCurrentTextColor();
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		return view;
	}
	
	/**
	 * Examples: "5" gives "", "12345" gives "123"; used to peel off one two-digit unit.
	 */
	public final String dropLastTwoChars(String str){
		if (str.length() <= 1) {
			return "";
		}
		return str.substring(0, str.length() - 2);
	}
	
	/**
	 * Adds a key's characters and recomputes all three fields and the label from the whole digit
	 * string. A key is ignored when its characters would take the string past maxDigits.
	 */
	public final void appendDigit(String digit){
		// A two-character key counts in full. With maxDigits 4 and "123" typed, "00" or "30" is
		// refused, while a single digit still fits.
		if (digits.length() + digit.length() > maxDigits) {
			return;
		}
		digits = digits + digit;
		displayText = "";
		String remainingDigits = digits;
		// Digits fill from the right: [hh][mm][ss], seconds only when more than 4 digits are allowed
		if(maxDigits > 4){
			seconds = lastTwoChars(remainingDigits);
			if (!seconds.equals("")) {
				displayText = seconds + "s";
			}
			remainingDigits = dropLastTwoChars(remainingDigits);
		}else{
			seconds = "";
		}

		minutes = lastTwoChars(remainingDigits);
		if (!minutes.equals("")) {
			displayText = minutes + "m" + " " + displayText;
		}
		// Hours take the digits left of the minutes. With maxDigits 4 and digits "130", this gives
		// hours "1", minutes "30" and the label "1h 30m ".
		hours = lastTwoChars(dropLastTwoChars(remainingDigits));
		if (!hours.equals("")) {
			displayText = hours + "h" + " " + displayText;
		}
		timeText.setText(displayText);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tim_pic_1:
			appendDigit("1");
			break;
		case R.id.tim_pic_2:
			appendDigit("2");
			break;
		case R.id.tim_pic_3:
			appendDigit("3");
			break;
		case R.id.tim_pic_4:
			appendDigit("4");
			break;
		case R.id.tim_pic_5:
			appendDigit("5");
			break;
		case R.id.tim_pic_6:
			appendDigit("6");
			break;
		case R.id.tim_pic_7:
			appendDigit("7");
			break;
		case R.id.tim_pic_8:
			appendDigit("8");
			break;
		case R.id.tim_pic_9:
			appendDigit("9");
			break;
		case R.id.tim_pic_0:
			appendDigit("0");
			break;
		case R.id.tim_pic_00:
			appendDigit("00");
			break;
		case R.id.tim_pic_30:
			appendDigit("30");
			break;
		case R.id.tim_pic_cancel:
			dismissAllowingStateLoss();
			break;
		case R.id.tim_pic_delete:
			if (!digits.equals("")) {
				// Removes the last typed character, then appends nothing, which rebuilds all
				// fields and the label from what remains.
				digits = digits.substring(0, digits.length() - 1);
				appendDigit("");
			}
			break;
		case R.id.tim_pic_ok:
			onConfirm();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		int color = app.util.PlayerHelpers.getColor(getContext(), android.R.color.holo_orange_light);
		// The cast requires every view registered here to be a TextView or a subclass of it, such
		// as Button.
		TextView tv = (TextView) view;
		tv.setTextColor(hasFocus ? color : normalColor);

	}
}
