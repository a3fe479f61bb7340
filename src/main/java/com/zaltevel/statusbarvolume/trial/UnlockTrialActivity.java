package com.zaltevel.statusbarvolume.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zaltevel.statusbarvolume.Preferences;
import com.zaltevel.statusbarvolume.R;
import com.zaltevel.statusbarvolume.billing.IabHelper;
import com.zaltevel.statusbarvolume.billing.IabResult;
import com.zaltevel.statusbarvolume.billing.Purchase;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Runs the pro purchase through IabHelper. When opened from the expiry notification, it first
 * explains that the trial ended.
 */
public class UnlockTrialActivity extends Activity {

	public static final String EXTRA_SHOW_EXPLANATION = "extra_show_explanation";
	
	private String mPayload;
	
	private Context mContext = this;


	// Debug tag, for logging
	private static final String TAG = "BuyPremium";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;

	// Random number generator
	static Random rnd = new SecureRandom();
	/**
	 * 36 symbols, so an 8-character payload has 36^8, about 2.8 × 10^12, possible values.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result
					+ ", purchase: " + purchase);

			if (result.isFailure()) {
				setWaitScreen(false);
				Intent returnIntent = new Intent();
				// 7: item already owned
				if (result.getResponse() == 7) {
					// Lets the caller tell "already owned" apart from other failures.
					returnIntent.putExtra("already_owned", true);
					Log.i(TAG, "Already owned!");
				}
				setResult(RESULT_CANCELED, returnIntent); // Should
															// use
															// extras
															// to
															// indicate
															// cause
															// of
															// error
				
				// We won't complain when already owned or cancelled (1) - but we'll still finish
				if (result.getResponse() != 7
						&& result.getResponse() != 1) {
					complain("Error purchasing: " + result);
				} else {
					finish();
				}
				return;
			}
			// On a mismatch the error alert is shown, and its OK button finishes the activity.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			Log.d(TAG, "End consumption flow.");

			// Only the pro SKU sets RESULT_OK and finishes. Any other SKU leaves the activity
			// open.
			if (purchase.getSku().equals(
					getString(R.string.sku_pro))) {
				Log.d(TAG, "Purchased pro");

				saveToSettings(getString(R.string.sku_pro));

				Toast.makeText(mContext,
						getString(R.string.buypro_toast_success),
						Toast.LENGTH_LONG).show();

				// Close this dialog now and notify the caller.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_trial);

		String base64EncodedPublicKey = getString(R.string.iab_key);

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// No purchase UI appears until setup succeeds. A setup failure shows an alert whose OK
		// finishes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
				} else {
					Log.d(TAG, "Setup successful");
					Intent intent = getIntent();
					
					// Set by CheckTrialStatusService's notification. Without it the purchase flow
					// starts straight away.
					if (intent.getBooleanExtra(EXTRA_SHOW_EXPLANATION, false)) {
						// Both strings are format patterns filled with price_full_version.
						String trialExpiredDiagMessage = String
								.format(getString(R.string.pref_trial_expired_message),
										getString(R.string.price_full_version));

						String trialExpiredDiagButtonUnlock = String
								.format(getString(R.string.pref_trial_expired_btn_unlock_now),
										getString(R.string.price_full_version));

						AlertDialog.Builder bld = new AlertDialog.Builder(
								mContext);
						bld.setTitle(getString(R.string.pref_trial_expired_title));
						bld.setMessage(trialExpiredDiagMessage);
						bld.setPositiveButton(
								trialExpiredDiagButtonUnlock,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										initBuy(getString(R.string.sku_pro));
									}
								});
						bld.setNegativeButton(
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
									}
								});
						bld.create().show();
						Log.i(TAG,
								"Showing trial expired alert dialog");
					} else {
						initBuy(getString(R.string.sku_pro));
					}
				}
			}
		});
	}

	/**
	 * A fresh payload per launch means only a purchase from the latest flow passes
	 * verifyDeveloperPayload.
	 */
	private void initBuy(String sku) {
		setWaitScreen(true);

		Log.d(TAG, "Launching purchase flow for " + sku);

		// Random payload, checked again in verifyDeveloperPayload()
		mPayload = randomString(8);

		mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
				mPurchaseFinishedListener, mPayload);
	}

	/**
	 * Results for RC_REQUEST must reach mHelper so the purchase listener can run.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to
			// in-app billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	private void saveToSettings(String purchasedSKU) {
		if (purchasedSKU.equals(getString(R.string.sku_pro))) {
			Preferences.getInstance(mContext).setIsPremium(true);
		}
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * The payload must match the one generated in initBuy(). Since it is
		 * only known locally, purchases made on another device will not
		 * verify here.
		 */

		if (payload.equals(mPayload)) {
			return true;
		} else {
			Log.i(TAG, "WRONG PAYLOAD!");
			return false;
		}
	}

	/**
	 * Shown while a purchase flow is running and hidden again on failure.
	 */
	void setWaitScreen(boolean set) {
		findViewById(R.id.rlBannerWait).setVisibility(set ? View.VISIBLE :
				View.GONE);
	}

	void complain(String message) {
		Log.e(TAG, "**** IAP Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * The only button finishes the activity, so every error ends this screen once it is
	 * acknowledged.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		Log.i(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Each character is drawn independently from AB with SecureRandom. len 0 returns "".
	 */
	String randomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		}
		return sb.toString();
	}
}
