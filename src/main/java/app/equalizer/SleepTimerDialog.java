/*
 * Sleep timer built on the keypad base class. With maxDigits set to 4, only hours and minutes are
 * entered, and OK schedules a single wake-up alarm broadcast that far ahead. The target time is
 * also stored in MyApplication.calendar, and the host VideoActivity's expandable menu is
 * refreshed.
 */
package app.equalizer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import vqp.cod.live.MyApplication;
import vqp.cod.live.R;
import vqp.cod.live.video.activity.VideoActivity;

public class SleepTimerDialog extends TimePickerDialog {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public int getTitleRes(){
		return R.string.sleep_in;
	}

	@Override
	public int getIconAttr(){
		return 0;
		
	}
	
	@Override
	public void onConfirm(){
		// Sums the entry in microseconds, then divides by 1000 to get milliseconds. For example, 1
		// h 30 m gives 5,400,000,000 µs, then 5,400,000 ms. Empty fields add nothing.
		long sleepin = 0 ;
		if(!hours.equals("")){
		   sleepin += Long.parseLong(hours)*3600*1000000L;
		}
		if(!minutes.equals("")){
			   sleepin += Long.parseLong(minutes)*60*1000000L;
		}
		sleepin /=1000;
		// Only schedule timers shorter than one day
		if(sleepin < 24*3600*1000L){
			Calendar newCal = Calendar.getInstance();
			newCal.setTimeInMillis(Calendar.getInstance().getTimeInMillis()+sleepin);
			// Seconds are cleared, so the alarm time falls on the start of the target minute.
			newCal.set(Calendar.SECOND, 0);
		
			FragmentActivity activity = getActivity();
			
			AlarmManager alarmManager = (AlarmManager) MyApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		    Intent myintent = new Intent("vqp.cod.live.SleepIntent");
			// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time. A
			// new timer therefore replaces an earlier one in AlarmManager.set.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getInstance(), 0, myintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		    alarmManager.set(AlarmManager.RTC_WAKEUP, newCal.getTimeInMillis(), pendingIntent);
		    MyApplication.calendar = newCal;
		    ((VideoActivity) activity).refreshExpandableMenu(false);
			
		}
		dismissAllowingStateLoss();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Set after the base layout is built; appendDigit reads it only on key presses, which come
		// later.
		maxDigits = 4;
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return view;
	}




}
