/*
 * Keeps the daily trial-check alarm in line with the premium flag. Non-premium users get a
 * repeating alarm that wakes RepeatingAlarmReceiver; premium users have it cancelled. setAlarm and
 * cancelAlarm build the same PendingIntent (same receiver class and
 * RepeatingAlarmReceiver.ALARM_REQUEST_CODE), which is what lets cancel reach the alarm that set
 * created.
 */
package com.zaltevel.statusbarvolume.trial;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaltevel.statusbarvolume.Preferences;

/**
 * BootIntentReceiver starts a repeating (daily) alarm for the
 * RepeatingAlarmReceiver After rebooting
 * 
 * 
 */
public class BootIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "BootIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The stored premium flag alone decides between scheduling and cancelling.
		boolean isPremium = Preferences.getInstance(context).getIsPremium();

		if (!isPremium) {
			setAlarm(context);
			Log.i(TAG, "Alarm set!");
		} else {
			cancelAlarm(context);
			Log.i(TAG, "Alarm cancelled!");
		}
	}

	/**
	 * Sets the timer
	 * 
	 * @param context
	 */
	public static void setAlarm(Context context) {
		Intent AlarmIntent = new Intent(context, RepeatingAlarmReceiver.class);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so repeated
		// calls leave one alarm target.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				RepeatingAlarmReceiver.ALARM_REQUEST_CODE, AlarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// First trigger is 600,000 ms ahead and the interval is 86,400,000 ms.
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Start 10 mins from now, and repeat once every 24 hrs
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 1000 * 60 * 10,
				1000 * 60 * 60 * 24, pendingIntent);
	}

	/**
	 * Cancels the timer
	 * 
	 * @param context
	 */
	public static void cancelAlarm(Context context) {
		Intent AlarmIntent = new Intent(context, RepeatingAlarmReceiver.class);
		// The intent must match the one in setAlarm (receiver class and request code) or the
		// cancel finds nothing.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				RepeatingAlarmReceiver.ALARM_REQUEST_CODE, AlarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
	}

}
