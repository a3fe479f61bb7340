/*
 * Checks the trial period against a remote server. A start intent (sent with
 * EXTRA_SHOW_NOTIFICATION by RepeatingAlarmReceiver) goes to handleCommand, which keeps the extra
 * in showNotificationOnExpiry and posts the device id and package name to BASEURL + "checktrial"
 * through HttpPostData. A reply containing "regtime" reaches handleServerResult. That method reads
 * the install time, and if 14 days have passed and the flag is set it shows a one-time
 * notification and broadcasts INTENT_TRIAL_STATUS. It then stores the days left and stops the
 * service.
 */
package com.zaltevel.statusbarvolume.trial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zaltevel.statusbarvolume.Preferences;
import com.zaltevel.statusbarvolume.R;
import com.zaltevel.statusbarvolume.util.HttpPostData;
import com.zaltevel.statusbarvolume.util.SharedFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckTrialStatusService extends Service {

	/**
	 * Can be overridden by the "trial.baseurl" system property; the value needs a trailing slash,
	 * because "checktrial" is appended directly.
	 */
	public static final String BASEURL = System.getProperty("trial.baseurl", "https://license-server.example/");
	/**
	 * 14 days is 14 × 86,400,000 = 1,209,600,000 ms in the comparisons below.
	 */
	public static final int TRIAL_DAYS = 14;

	public static final String TAG = "CheckTrialStatusService";

	private static final int NOTIFICATION_ID = 1200;
	public static final String EXTRA_SHOW_NOTIFICATION = "extra_show_notification";
	public static final String INTENT_TRIAL_STATUS = "com.zaltevel.statusbarvolume.intent.TRIAL_STATUS";

	private NotificationManager mNM;

	final Context mContext = this;
	/**
	 * Written in handleCommand and read later in the server callback, so it holds the extra of the
	 * last command handled.
	 */
	private boolean showNotificationOnExpiry = false;

	@Override
	public void onCreate() {
		super.onCreate();

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Redelivered intents are skipped. Since START_STICKY is returned, a restart after the
			// process is killed arrives with a null intent, which is only logged.
			if ((flags & START_FLAG_REDELIVERY) == 0) {
				if (intent != null) {
					handleCommand(intent);
				} else {
					Log.i(TAG, "Intent null (onStartCommand)");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception occured: " + e);
		}
		return START_STICKY;
	}

	/** Handle pre 2.0 intents to start service */
	@Override
	public void onStart(Intent intent, int startId) {
		try {
			if (intent != null) {
				handleCommand(intent);
			} else {
				Log.i(TAG, "Intent null (onStart)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception occured: " + e);
		}
	}

	/** Examines intent to route request */
	void handleCommand(Intent intent) {
		try {
			if (intent == null) {
				Log.i(TAG, "Intent null (handleCommand)");
				return;
			}

			// Defaults to false, so a start without the extra never notifies or deactivates
			// features.
			showNotificationOnExpiry = intent.getBooleanExtra(
					EXTRA_SHOW_NOTIFICATION, false);

			checkInstallTime();

		} catch (Exception e) {
			Log.e(TAG, "Exception occured: " + e);
		}
	}

	/**
	 * Asks the trial server for the install time of this device.
	 */
	private void checkInstallTime() {
		String registrationId = SharedFunctions.getDeviceId(mContext);
		String appPackageName = mContext.getPackageName();

		String url = BASEURL + "checktrial";

		postData(url, registrationId, appPackageName);
	}

	private void postData(String url, String callerRegId, String appPackageName) {
		// The capacity of 5 is only a size hint; two pairs are added.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("regid", callerRegId));
		nameValuePairs.add(new BasicNameValuePair("app", appPackageName));

		Log.i(TAG, "regid: " + callerRegId);
		Log.i(TAG, "app: " + appPackageName);

		HttpPostData mPostData = new HttpPostData(url, nameValuePairs);
		// The listener is attached before execute so the reply can reach handleServerResult.
		mPostData.setOnResultsListener(mCheckInstallTimeResultsListener);
		mPostData.execute("");
	}

	private HttpPostData.HttpPostResultsListener mCheckInstallTimeResultsListener = new HttpPostData.HttpPostResultsListener() {
		public void onHttpPostSucceeded(String result) {
			// Only replies containing "regtime" are passed on; any other reply is just logged.
			if (result.contains("regtime")) {
				handleServerResult(result);
			} else {
				Log.e(TAG, "Unexpected result from server: " + result);
			}
		}

	};

	/**
	 * Parses the install time from the server result and updates the trial
	 * state.
	 */
	private void handleServerResult(String result) {
		try {
			if (result.contains("regtime")) {
				// Takes the text between the first and second colon, e.g. "regtime:1000" gives
				// "1000". A reply without a colon or with a non-numeric value throws, and the
				// catch below logs it.
				String trialCode = result.split(":")[1];
				Log.i(TAG, "trialCode: [" + trialCode + "]");

				long currentTime = System.currentTimeMillis();
				long installTime = Long.parseLong(trialCode);
				Log.i(TAG, "installTime: " + installTime);
				Log.i(TAG, "currentTime: " + currentTime);

				// Both conditions are needed: e.g. 15 days elapsed (1,296,000,000 > 1,209,600,000)
				// with the flag false only updates the day count.
				if (currentTime - installTime > TRIAL_DAYS * 86400000L
						&& showNotificationOnExpiry) {
					// Trial expired!
					showTrialExpiredNotification();
					deactivateProFeatures();
				}

				// Runs whether or not the trial expired, so the stored count is refreshed on every
				// good reply.
				updateDaysRemaining(currentTime - installTime);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error reading result from trial server");
		}

		// Reached after success and after a parse error alike, ending the service once the reply
		// is handled.
		stopSelf();
	}

	/**
	 * Shows the 'trial expired' notification, once.
	 */
	private void showTrialExpiredNotification() {
		// The stored flag, set after notify below, limits the notification to one showing across
		// checks.
		if (!Preferences.getInstance(mContext).getNotifiedTrialEnded()) {
			Log.i(TAG, "Showing 'trial expired' notification...");

			CharSequence text = getText(R.string.notification_trial_expired_ticker);
			CharSequence contentTitle = getText(R.string.notification_trial_expired_title);
			CharSequence contentText = getText(R.string.notification_trial_expired_body);

			// Set the icon, scrolling text and timestamp
			Notification notification = new Notification(R.drawable.ic_launcher,
					text, System.currentTimeMillis());

			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent intent = new Intent(mContext, UnlockTrialActivity.class);
			intent.putExtra(UnlockTrialActivity.EXTRA_SHOW_EXPLANATION, true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Opens UnlockTrialActivity with the explanation extra so the user sees the
			// expired-trial dialog before buying.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(this, contentTitle, contentText,
					contentIntent);

			// Send the notification.
			mNM.notify(NOTIFICATION_ID, notification);

			Preferences.getInstance(mContext).setNotifiedTrialEnded(true);
		}
	}

	private void updateDaysRemaining(long trialTimeElapsed) {
		String daysRemaining;

		// Exactly 14 days elapsed takes the else branch: (0 + 86,399,999) / 86,400,000 = 0. After
		// 13.5 days (1,166,400,000 ms) it gives 129,599,999 / 86,400,000 = 1. A negative elapsed
		// time, as when the device clock is behind the server time, gives more than 14.
		if (trialTimeElapsed > (TRIAL_DAYS * 86400000L)) {
			daysRemaining = "0";
		} else {
			// Rounds up: a part of a day left counts as a day, so 14 right after registration, 1 on
			// the last day, and "0" only once the trial has ended.
			int intDaysRemaining = (int) (((TRIAL_DAYS * 86400000L) - trialTimeElapsed + 86400000L - 1) / 86400000L);
			Log.i(TAG, "Days remaining: " + intDaysRemaining);
			daysRemaining = String.valueOf(intDaysRemaining);
		}

		Preferences.getInstance(mContext).setTrialDaysRemaining(daysRemaining);
	}

	private void deactivateProFeatures() {
		Log.i(TAG, "Deactivating pro features...");
		// An implicit broadcast; whatever registers for this action reacts to it.
		Intent deactivateIntent = new Intent(
				INTENT_TRIAL_STATUS);

		sendBroadcast(deactivateIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
}
