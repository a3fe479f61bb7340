package com.doomonafireball.betterpickers.hmspicker;

import android.support.v4.app.FragmentManager;

/**
 * Stand-in of the betterpickers library's HmsPickerBuilder (not served under this package): puts up
 * an HmsPickerDialogFragment in the given style.
 */
public class HmsPickerBuilder {
	private FragmentManager mManager;
	private int mStyleResId;
	private int mReference = -1;

	public HmsPickerBuilder setFragmentManager(FragmentManager manager) {
		mManager = manager;
		return this;
	}

	public HmsPickerBuilder setStyleResId(int styleResId) {
		mStyleResId = styleResId;
		return this;
	}

	public HmsPickerBuilder setReference(int reference) {
		mReference = reference;
		return this;
	}

	/**
	 * Unlike betterpickers, this does not check that the manager and style were set, and it does
	 * not remove an earlier picker.
	 */
	public void show() {
		HmsPickerDialogFragment.newInstance(mReference, mStyleResId).show(mManager, "hms_dialog");
	}
}
