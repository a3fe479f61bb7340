package com.doomonafireball.betterpickers.hmspicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Stand-in of the betterpickers library's hours, minutes and seconds picker (not served under this
 * package): three number pickers; Set hands the values to the hosting activity's
 * HmsPickerDialogHandler, Cancel calls its onDialogHmsCanceled.
 */
public class HmsPickerDialogFragment extends DialogFragment {
	private static final String ARG_REFERENCE = "reference";
	private static final String ARG_THEME = "theme";

	public interface HmsPickerDialogHandler {
		void onDialogHmsSet(int reference, int hours, int minutes, int seconds);

		void onDialogHmsCanceled(int reference);
	}

	public static HmsPickerDialogFragment newInstance(int reference, int themeResId) {
		HmsPickerDialogFragment fragment = new HmsPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_REFERENCE, reference);
		args.putInt(ARG_THEME, themeResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Three NumberPickers replace betterpickers' digit keypad.
		LinearLayout layout = new LinearLayout(getActivity());
		final NumberPicker hours = addPicker(layout, "hours", 99);
		final NumberPicker minutes = addPicker(layout, "minutes", 59);
		final NumberPicker seconds = addPicker(layout, "seconds", 59);
		return new AlertDialog.Builder(getActivity(), getArguments().getInt(ARG_THEME))
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler().onDialogHmsSet(reference(), hours.getValue(), minutes.getValue(), seconds.getValue());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler().onDialogHmsCanceled(reference());
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		handler().onDialogHmsCanceled(reference());
	}

	private NumberPicker addPicker(LinearLayout layout, String tag, int max) {
		NumberPicker picker = new NumberPicker(getActivity());
		picker.setTag(tag);
		picker.setMaxValue(max);
		layout.addView(picker);
		return picker;
	}

	private int reference() {
		return getArguments().getInt(ARG_REFERENCE);
	}

	/**
	 * Casts the activity without a check, so a host activity that is not a handler throws
	 * ClassCastException. Betterpickers tests the activity and the target fragment with instanceof
	 * first.
	 */
	private HmsPickerDialogHandler handler() {
		return (HmsPickerDialogHandler) getActivity();
	}
}
