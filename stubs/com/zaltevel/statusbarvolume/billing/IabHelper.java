package com.zaltevel.statusbarvolume.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in of the in-app billing helper: Google Play's billing service is not rebuilt here. Setup
 * succeeds, the inventory holds no purchase and every purchase flow ends unpaid (billing
 * unavailable). Only a test's own call, setOwnedSkuForTest or answerNextPurchaseForTest, makes it
 * answer otherwise. Results reach the listeners on the main thread, after the call returns.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final Set<String> sOwnedSkus = new HashSet<String>();
	private static Integer sNextResponse;
	private static String sNextPayload;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The key is ignored, so no purchase signature is verified here; the billing sample's
	 * IabHelper keeps the key for that check.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(sOwnedSkus);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
			}
		});
	}

	/**
	 * act and requestCode go unused, and there is no setup or busy check. The billing sample's
	 * IabHelper starts the buy intent for a result, and it throws IllegalStateException before
	 * setup or while another async call runs.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final int response = sNextResponse != null ? sNextResponse : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		final Purchase purchase = response == BILLING_RESPONSE_RESULT_OK
				? new Purchase(sku, sNextPayload != null ? sNextPayload : extraData) : null;
		sNextResponse = null;
		sNextPayload = null;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Purchase failed"), purchase);
			}
		});
	}

	/** No billing activity is started, so no result is ever ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Does nothing; the billing sample's IabHelper unbinds from the billing service here.
	 */
	public void dispose() {
	}

	/** For tests only: the inventory holds this SKU from now on; null empties it. */
	public static void setOwnedSkuForTest(String sku) {
		sOwnedSkus.clear();
		if (sku != null) sOwnedSkus.add(sku);
	}

	/**
	 * For tests only: the next purchase flow ends with this response; with 0, a purchase of the SKU
	 * asked for that carries this payload, or the payload that the flow sent when it is null.
	 */
	public static void answerNextPurchaseForTest(int response, String payload) {
		sNextResponse = response;
		sNextPayload = payload;
	}
}
