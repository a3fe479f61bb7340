package com.zaltevel.statusbarvolume.billing;

/**
 * Part of the billing stand-in (see IabHelper): a completed purchase.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		// The billing sample's Purchase prints its item type and original JSON instead.
		return "Purchase: " + mSku;
	}
}
