/*
 * Runs the module against the android.view.VolumePanel and AudioService stubs.
 * ModuleExample.boot(app) returns a system panel, and call invokes that panel's methods by name as
 * the system would. The tests check that a volume change hides the system panel and shows the
 * module's panel instead. Broadcasts carrying ModVolumePanel's actions and extras switch the
 * module off, unmute the beep, and link or unlink notification with ring. The last test writes
 * settings through SettingsActivity and the preferences, then takes away the app's requested
 * permissions, after which a broadcast no longer changes the module.
 */
package com.zaltevel.statusbarvolume;

import static com.zaltevel.statusbarvolume.ModVolumePanel.*;
import static com.zaltevel.statusbarvolume.ModuleExample.boot;
import static com.zaltevel.statusbarvolume.ModuleExample.call;
import static com.zaltevel.statusbarvolume.ModuleExample.moduleShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

public class XposedModuleTest extends AppCase {
	private android.view.VolumePanel mSystemPanel;

	/**
	 * Reads the panel stub's private mPanel view by reflection; the stub's onShowVolumeChanged
	 * makes this view visible when FLAG_SHOW_UI is set.
	 */
	private int systemPanelVisibility() {
		return ((View) XposedHelpers.getObjectField(mSystemPanel, "mPanel")).getVisibility();
	}

	private void volumeChange(int stream) throws Throwable {
		call(mSystemPanel, "onShowVolumeChanged", stream, AudioManager.FLAG_SHOW_UI);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	/**
	 * Reads the stream that STREAM_NOTIFICATION follows from AudioService's private alias table.
	 * The stub's tables map it to ring (2), but the asserts show it reads 5 (notification itself)
	 * while link_volumes is false.
	 */
	private int notificationAlias() {
		Object audioService = XposedHelpers.getObjectField(mSystemPanel, "mAudioService");
		return ((int[]) XposedHelpers.getObjectField(audioService, "mStreamVolumeAlias"))[AudioManager.STREAM_NOTIFICATION];
	}

	@Test
	public void volumeChangeShowsOwnPanelInsteadOfTheSystemOne() throws Throwable {
		mSystemPanel = boot(app);
		volumeChange(AudioManager.STREAM_MUSIC);
		assertEquals(View.GONE, systemPanelVisibility());
		// All volumes read 0 here because this test stores none.
		assertEquals("Ring 0/7, Alarm 0/7, Media 0/15", moduleShows());

		ShadowDialog.getLatestDialog().dismiss();
		// -200 is no stream type, yet the system panel stays GONE and the module's panel shows the
		// same three sliders again.
		volumeChange(-200);
		assertEquals(View.GONE, systemPanelVisibility());
		assertEquals("Ring 0/7, Alarm 0/7, Media 0/15", moduleShows());
	}

	@Test
	public void disabledModuleGivesBackTheSystemPanel() throws Throwable {
		mSystemPanel = boot(app);
		volumeChange(AudioManager.STREAM_RING);
		ShadowDialog.getLatestDialog().dismiss();

		// The system panel turns VISIBLE as soon as the broadcast runs. Later volume changes leave
		// it visible, and the module's panel stays hidden.
		send(new Intent(ACTION_PREF_ENABLED_CHANGED).putExtra(EXTRA_ENABLED, false));
		assertEquals(View.VISIBLE, systemPanelVisibility());
		volumeChange(AudioManager.STREAM_RING);
		assertEquals(View.VISIBLE, systemPanelVisibility());
		assertEquals("hidden", moduleShows());
	}

	@Test
	public void beepIsSkippedWhileMuteBeepIsOn() throws Throwable {
		// The preference is committed before boot, so mute_beep is already on at the first
		// onPlaySound, and no tone plays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mute_beep", true).commit();
		mSystemPanel = boot(app);
		call(mSystemPanel, "onPlaySound", AudioManager.STREAM_RING, 0);
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

		// Once the beep is back on, the stub's onPlaySound runs and starts exactly one tone.
		send(new Intent(ACTION_PREF_BEEP_CHANGED).putExtra(EXTRA_BEEP, false));
		call(mSystemPanel, "onPlaySound", AudioManager.STREAM_RING, 0);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void notificationVolumeFollowsRingOnlyWhileLinked() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("link_volumes", false).commit();
		mSystemPanel = boot(app);
		assertEquals(AudioManager.STREAM_NOTIFICATION, notificationAlias());

		// The stored value is set to true alongside the broadcast's extra, so both say linked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("link_volumes", true).commit();
		send(new Intent(ACTION_PREF_LINK_VOLUMES_CHANGED).putExtra(EXTRA_LINK_VOLUMES, true));
		assertEquals(AudioManager.STREAM_RING, notificationAlias());
		// The system recomputes the aliases later, e.g. on a ringer mode change: the new setting stays.
		call(XposedHelpers.getObjectField(mSystemPanel, "mAudioService"), "updateStreamVolumeAlias", false);
		assertEquals(AudioManager.STREAM_RING, notificationAlias());
		// Unlinking by broadcast turns the alias back to the notification stream itself.
		send(new Intent(ACTION_PREF_LINK_VOLUMES_CHANGED).putExtra(EXTRA_LINK_VOLUMES, false));
		assertEquals(AudioManager.STREAM_NOTIFICATION, notificationAlias());
	}

	@Test
	public void settingsChangesReachThePanel() throws Throwable {
		mSystemPanel = boot(app);
		// The settings activity is set up before the edits, and the asserts below show that these
		// edits reach the module while idle() runs.
		Robolectric.setupActivity(SettingsActivity.class);
		prefs().setForegroundColor("#FF0000");
		prefs().setCustomTimeoutPeriod(1000);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putStringSet("stream_types", Collections.singleton("4")).commit();
		idle();
		// Once the sender lacks the permission, its settings no longer reach the module.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;
		// This disabling broadcast has no effect: the module still replaces the system panel
		// below.
		send(new Intent(ACTION_PREF_ENABLED_CHANGED).putExtra(EXTRA_ENABLED, false));

		volumeChange(AudioManager.STREAM_ALARM);
		assertEquals("Alarm 0/7", moduleShows());
		TextView label = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.slider_label);
		assertEquals(Color.RED, label.getCurrentTextColor());
		// The custom 1000 ms timeout set above hides the panel after exactly that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("hidden", moduleShows());
	}
}
