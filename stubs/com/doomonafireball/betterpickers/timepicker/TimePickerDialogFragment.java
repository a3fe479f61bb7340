package com.doomonafireball.betterpickers.timepicker;

/**
 * Stand-in of the betterpickers library's time picker (not served under this package): only its
 * handler interface is used.
 */
public class TimePickerDialogFragment {
	public interface TimePickerDialogHandler {
		void onDialogTimeSet(int reference, int hourOfDay, int minute);

		void onDialogTimeCanceled(int reference);
	}
}
