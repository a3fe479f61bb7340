/*
 * Shows a picker dialog chosen by an int extra and returns the picked value to whoever launched
 * the activity. onCreate reads the picker id and, for the custom-timeout id, shows an
 * hours/minutes/seconds dialog. Its callbacks write the result into the launching intent, set the
 * activity result and finish. Cancelling either dialog type returns RESULT_CANCELED.
 */
package com.zaltevel.statusbarvolume;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.doomonafireball.betterpickers.hmspicker.HmsPickerBuilder;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

public class BetterPickerActivity extends FragmentActivity implements HmsPickerDialogFragment.HmsPickerDialogHandler,
    TimePickerDialogFragment.TimePickerDialogHandler {

	// Picker references.
	public static final int TIMEPICKER_CUSTOM_TIMEOUT = 0;

	// Intent extra keys.
	public static final String EXTRA_PICKER = "extra_picker";
	public static final String EXTRA_HMS = "extra_hms";
	public static final String EXTRA_HM = "extra_hm";

	private static final String TAG = "BetterPickerActivity";

	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		// A missing extra gives -1, which matches no case, so no dialog is shown.
		final int picker_reference = intent.getIntExtra(EXTRA_PICKER, -1);

		final int theme = R.style.BetterPickersDialogFragment;

		switch (picker_reference) {
			case TIMEPICKER_CUSTOM_TIMEOUT:
				// The reference is passed to the dialog so that it comes back as the first
				// argument of each callback.
				final HmsPickerBuilder hpb = new HmsPickerBuilder()
						.setReference(picker_reference)
						.setFragmentManager(getSupportFragmentManager())
						.setStyleResId(theme);

				hpb.show();

				break;
			default:
				break;
		}
	}

	@Override
	public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {
		final Intent intent = getIntent();

		Log.i(TAG, "Picked: " + hours + ":" + minutes + ":" + seconds);

		// The numbers are joined without padding, so 0 h, 5 min and 30 s become "0:5:30".
		intent.putExtra(EXTRA_HMS, hours + ":" + minutes + ":" + seconds);
		// The intent that started this activity is reused to carry the result.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onDialogHmsCanceled(int reference) {
		Log.i(TAG, "onDialogHmsCanceled");
		final Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * This callback is empty, so picking a time sets no result and does not finish the activity.
	 */
	@Override
	public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
	}

	@Override
	public void onDialogTimeCanceled(int reference) {
		Log.i(TAG, "onDialogTimeCanceled");
		final Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
