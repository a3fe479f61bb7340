/*
 * Checks the settings screen end to end. Each preference shows a summary, and every change lands
 * in Preferences and is broadcast with the action and extra that ModVolumePanel defines. The
 * timeout, colour and about dialogs are tested too. Picker widgets are found by tag in the latest
 * dialog's decor view. Results from BetterPickerActivity are handed back to settings by hand with
 * receiveResult.
 */
package com.zaltevel.statusbarvolume;

import static com.zaltevel.statusbarvolume.ModVolumePanel.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppCase {

	private static View view(String tag) {
		// The search covers only the latest dialog, and the result is null if no view carries the
		// tag.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Taps custom_timeout, picks h:m:s (or cancels) and hands the picker's result back. */
	private void pickTimeout(SettingsActivity settings, int hours, int minutes, int seconds, boolean set) {
		// The tap starts BetterPickerActivity for a result, and the test builds that activity from
		// the recorded intent.
		tap(settings, "custom_timeout");
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		ShadowActivity picker = shadowOf(Robolectric.buildActivity(BetterPickerActivity.class, started.intent).setup().get());
		((NumberPicker) view("hours")).setValue(hours);
		((NumberPicker) view("minutes")).setValue(minutes);
		((NumberPicker) view("seconds")).setValue(seconds);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(set ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The picker's result code and intent reach settings as its activity result.
		shadowOf(settings).receiveResult(started.intent, picker.getResultCode(), picker.getResultIntent());
	}

	@Test
	public void everyPreferenceShowsItsSummary() {
		PreferenceGroup screen = settings().getPreferenceScreen();
		// The nested cat_misc group is walked as well; the group itself is skipped because only
		// its children need a summary.
		PreferenceGroup misc = (PreferenceGroup) screen.findPreference("cat_misc");
		for (PreferenceGroup group : new PreferenceGroup[] {screen, misc}) {
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				// The key is the failure message, so a failing preference is named.
				if (group.getPreference(i) != misc) assertNotNull(group.getPreference(i).getKey(), group.getPreference(i).getSummary());
			}
		}
	}

	@Test
	public void everyChangeIsStoredAndBroadcast() {
		SettingsActivity settings = settings();
		// Each tap flips a switch. The asserts imply that enabled and link_volumes start true and
		// mute_beep starts false.
		tap(settings, "enabled");
		tap(settings, "mute_beep");
		tap(settings, "link_volumes");
		((MultiSelectListPreference) settings.findPreference("stream_types")).setValues(Collections.singleton("4"));
		idle();

		assertFalse(prefs().getIsEnabled());
		assertFalse(broadcast(ACTION_PREF_ENABLED_CHANGED).getBooleanExtra(EXTRA_ENABLED, true));
		assertEquals(true, prefs().getMuteBeep() && broadcast(ACTION_PREF_BEEP_CHANGED).getBooleanExtra(EXTRA_BEEP, false));
		assertFalse(prefs().getLinkVolumes());
		assertFalse(broadcast(ACTION_PREF_LINK_VOLUMES_CHANGED).getBooleanExtra(EXTRA_LINK_VOLUMES, true));
		assertEquals(Collections.singleton("4"), prefs().getStreamTypes());
		// The set travels as an ArrayList extra, so it compares equal to a list.
		assertEquals(Collections.singletonList("4"), broadcast(ACTION_PREF_PANEL_SLIDERS_CHANGED).getStringArrayListExtra(EXTRA_PANEL_SLIDERS));
	}

	@Test
	public void customTimeoutFromThePicker() {
		SettingsActivity settings = settings();
		// 0 hours, 1 minute and 30 seconds is 60 + 30 = 90 s, stored as 90000 ms.
		pickTimeout(settings, 0, 1, 30, true);
		assertEquals(90000, prefs().getCustomTimeoutPeriod());
		assertEquals("The panel hides after 90 seconds", settings.findPreference("custom_timeout").getSummary());
		assertEquals(90000, broadcast(ACTION_PREF_TIMEOUT_CHANGED).getIntExtra(EXTRA_TIMEOUT, 0));

		// A zero pick is stored as 1000 ms.
		pickTimeout(settings, 0, 0, 0, true);
		assertEquals(1000, prefs().getCustomTimeoutPeriod());
		// Cancelling leaves the stored 1000 ms untouched.
		pickTimeout(settings, 0, 2, 0, false);
		assertEquals(1000, prefs().getCustomTimeoutPeriod());
	}

	@Test
	public void foregroundColourFromThePicker() {
		// With "#00FF00" stored, the picker opens with red at 0 and green at 255.
		prefs().setForegroundColor("#00FF00");
		tap(settings(), "custom_foreground");
		assertEquals(0, ((SeekBar) view("red")).getProgress());
		assertEquals(255, ((SeekBar) view("green")).getProgress());
		((SeekBar) view("red")).setProgress(0x12);
		((SeekBar) view("green")).setProgress(0x34);
		((SeekBar) view("blue")).setProgress(0x56);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Channels 0x12, 0x34 and 0x56 are written as "#123456": two uppercase hex digits each.
		assertEquals("#123456", prefs().getForegroundColor());
		assertEquals("#123456", broadcast(ACTION_PREF_FOREGROUND_COLOR_CHANGED).getStringExtra(EXTRA_FOREGROUND_COLOR));
	}

	@Test
	public void aboutShowsTheVersionAndTheDialog() {
		Preference about = tap(settings(), "about");
		assertEquals("Version 1.0", about.getSummary());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Status Bar Volume", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.settings_about_dialog_body), shadowOf(dialog).getMessage().toString());
		// The positive button only closes the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}
}
