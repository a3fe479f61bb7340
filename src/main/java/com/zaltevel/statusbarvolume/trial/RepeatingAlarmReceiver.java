/*
 * Handles the daily alarm by starting CheckTrialStatusService with the show-notification extra
 * set. Premium users are skipped, so no check runs for them.
 */
package com.zaltevel.statusbarvolume.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaltevel.statusbarvolume.Preferences;

/**
 * RepeatingAlarmReceiver starts the CheckTrialStatusService when the alarm
 * set by BootIntentReceiver fires
 * 
 * 
 */
public class RepeatingAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "RepeatingAlarmReceiver";
	/**
	 * BootIntentReceiver uses this same code to set and cancel the alarm, so changing it here
	 * changes both.
	 */
	public static final int ALARM_REQUEST_CODE = 3600;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "Alarm broadcast received!");
		
		boolean isPremium = Preferences.getInstance(context).getIsPremium();
		if (!isPremium) {
			Log.i(TAG, "Checking trial status...");
			Intent startServiceIntent = new Intent(context,
					CheckTrialStatusService.class);
			// With this extra set, the service may show the expiry notification and broadcast
			// deactivation once the trial has run out.
			startServiceIntent.putExtra(
					CheckTrialStatusService.EXTRA_SHOW_NOTIFICATION, true);
			context.startService(startServiceIntent);
		}
	}

}
