/*
 * Two stateless helpers: a one-button alert, and the device id used to register with the trial
 * server.
 */
package com.zaltevel.statusbarvolume.util;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;

public class SharedFunctions {

	/**
	 * Shows a dialog with the title and body, and one button that closes it.
	 */
	public static void showDialog(Context context, String title, String body, String button) {
		// A null listener still lets the button's click dismiss the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(body)
				.setPositiveButton(button, null).show();
	}

	/**
	 * This device's id, under which the trial server registers it.
	 */
	public static String getDeviceId(Context context) {
		// The tests put a random UUID in this setting for each test, so each run gets a device the
		// server has not seen.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
