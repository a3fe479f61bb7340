/*
 * Tests the trial lifecycle against the local trial server that AppCase starts. It covers device
 * registration through GAERegistration, CheckTrialStatusService turning the server's registration
 * time into days remaining, and the expiry notification that turns the module off. It also covers
 * the daily alarm armed at boot and how HttpPostData maps replies and failures. endpoint() builds
 * the same API client the app uses, pointed at the local server by CloudEndpointUtils, so tests
 * can insert devices with chosen timestamps and read them back.
 */
package com.zaltevel.statusbarvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;

import com.appspot.trialchk.deviceinfoendpoint.Deviceinfoendpoint;
import com.appspot.trialchk.deviceinfoendpoint.model.DeviceInfo;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.zaltevel.statusbarvolume.trial.CheckTrialStatusService;
import com.zaltevel.statusbarvolume.trial.CloudEndpointUtils;
import com.zaltevel.statusbarvolume.trial.GAERegistration;
import com.zaltevel.statusbarvolume.trial.RepeatingAlarmReceiver;
import com.zaltevel.statusbarvolume.trial.UnlockTrialActivity;
import com.zaltevel.statusbarvolume.util.HttpPostData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class TrialTest extends AppCase {
	/**
	 * One day in milliseconds, used to set registration ages.
	 */
	private static final long DAY = 86400000L;

	private Deviceinfoendpoint.DeviceInfoEndpoint endpoint() {
		// A null initializer sends requests with no extra per-request setup.
		return CloudEndpointUtils.updateBuilder(new Deviceinfoendpoint.Builder(new NetHttpTransport(), new JacksonFactory(), null))
				.build().deviceInfoEndpoint();
	}

	/** A new device whose trial began this long ago. */
	private void deviceRegisteredAgo(long age) throws Exception {
		// A fresh id comes first, so the insert creates a record with a timestamp age milliseconds
		// in the past.
		newDevice();
		endpoint().insertDeviceInfo(new DeviceInfo().setDeviceRegistrationID(deviceId)
				.setAppPackageName(app.getPackageName()).setTimestamp(System.currentTimeMillis() - age)).execute();
	}

	private String check(boolean notify) {
		Robolectric.buildService(CheckTrialStatusService.class,
				new Intent().putExtra(CheckTrialStatusService.EXTRA_SHOW_NOTIFICATION, notify)).create().startCommand(0, 1);
		idle();
		return prefs().getTrialDaysRemaining();
	}

	@Test
	public void trialStatusSummaryAndTap() {
		// Remaining days of 5, 1 and 0 each give their own summary. Settings is reopened for each
		// case, so the summary is recomputed.
		String[][] cases = {{"5", "5 days left. Tap to unlock the full version for $1.49"},
				{"1", "Last day of the trial. Tap to unlock the full version for $1.49"},
				{"0", "The trial has ended. Tap to unlock the full version for $1.49"}};
		for (String[] c : cases) {
			prefs().setTrialDaysRemaining(c[0]);
			assertEquals(c[1], settings().findPreference("trial_status").getSummary());
		}
		SettingsActivity settings = settings();
		tap(settings, "trial_status");
		assertEquals(UnlockTrialActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationInsertsTheDeviceOnce() throws Exception {
		// The first register inserts the device. The second only logs, and the stored timestamp
		// stays the same.
		new GAERegistration(app).register();
		DeviceInfo stored = endpoint().getDeviceInfo(deviceId).execute();
		assertEquals(app.getPackageName(), stored.getAppPackageName());

		ShadowLog.clear();
		new GAERegistration(app).register();
		assertEquals("Already registered with GAE-server", ShadowLog.getLogsForTag("GAERegistration").get(0).msg);
		assertEquals(stored.getTimestamp(), endpoint().getDeviceInfo(deviceId).execute().getTimestamp());
	}

	@Test
	public void trialCheckStoresTheDaysRemaining() throws Exception {
		prefs().setTrialDaysRemaining("3");
		// For a device the server does not know, the earlier "3" is left in place.
		assertEquals("3", check(false));

		new GAERegistration(app).register();
		// A device registered just now has 14 days.
		assertEquals("14", check(false));
		deviceRegisteredAgo(13 * DAY + DAY / 2);
		// Registered 13.5 days ago leaves half a day, which reads as "1".
		assertEquals("1", check(false));
		deviceRegisteredAgo(15 * DAY);
		// At 15 days old the result is "0", not a negative count.
		assertEquals("0", check(false));
		// With notify false, no notification is posted even after expiry.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void expiryNotifiesOnceAndTurnsTheModuleOff() throws Exception {
		deviceRegisteredAgo(15 * DAY);
		// Settings opens before the check, so the test sees its switch update while it is open.
		SettingsActivity settings = settings();
		check(true);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals(R.drawable.ic_launcher, notification.icon);
		assertEquals("Trial ended", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's tap intent opens UnlockTrialActivity with the explanation first.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnlockTrialActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra(UnlockTrialActivity.EXTRA_SHOW_EXPLANATION, false));

		SwitchPreference enabled = (SwitchPreference) settings.findPreference("enabled");
		// Expiry both unchecks the switch and greys it out.
		assertFalse(enabled.isChecked() || enabled.isEnabled());
		assertEquals("The trial has ended. Tap to unlock the full version for $1.49",
				settings.findPreference("trial_status").getSummary());

		manager.cancelAll();
		// The second check posts nothing after cancelAll, so the expiry notification is sent only
		// once.
		check(true);
		assertEquals(0, notifications.size());
	}

	@Test
	public void dailyCheckIsArmedForTrialUsersOnly() {
		// The boot broadcast arms a daily repeating alarm. Firing it starts the check service with
		// notify set to true.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CheckTrialStatusService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(CheckTrialStatusService.EXTRA_SHOW_NOTIFICATION, false));

		// For a premium user the receiver starts nothing and boot arms no alarm.
		prefs().setIsPremium(true);
		new RepeatingAlarmReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void httpPostMapsTheReply() throws Exception {
		deviceRegisteredAgo(0);
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("regid", deviceId),
				new BasicNameValuePair("app", app.getPackageName()));
		String timestamp = endpoint().getDeviceInfo(deviceId).execute().getTimestamp().toString();
		// A registered device gets "regtime:" followed by its stored timestamp.
		assertEquals("regtime:" + timestamp, HttpPostData.getWebPageWithFormData(CheckTrialStatusService.BASEURL + "checktrial", form));
		// An unknown path maps to E_SERVER.
		assertEquals("E_SERVER", HttpPostData.getWebPageWithFormData(CheckTrialStatusService.BASEURL + "missing", form));

		// Binding port 0 and closing the socket leaves a port nobody listens on, so the post maps
		// to E_CONN.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		assertEquals("E_CONN", HttpPostData.getWebPageWithFormData("http://127.0.0.1:" + closed.getLocalPort() + "/", form));
	}
}
