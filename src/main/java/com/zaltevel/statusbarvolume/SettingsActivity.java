/*
 * Shows the settings screen, wires click handlers that open pickers and dialogs, and gates the
 * enabled switch on premium or trial state. Every stored change reaches onSharedPreferenceChanged,
 * which turns selected keys into broadcasts carrying the new value for other components. Premium
 * state arrives by three routes: an asynchronous billing inventory query after IabHelper setup,
 * the result from UnlockTrialActivity, and a trial-status broadcast that disables the switch. The
 * Preferences singleton is the shared store read and written throughout. The change listener is
 * active only between onResume and onPause.
 */
package com.zaltevel.statusbarvolume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zaltevel.statusbarvolume.billing.IabHelper;
import com.zaltevel.statusbarvolume.billing.IabResult;
import com.zaltevel.statusbarvolume.billing.Inventory;
import com.zaltevel.statusbarvolume.trial.CheckTrialStatusService;
import com.zaltevel.statusbarvolume.trial.GAERegistration;
import com.zaltevel.statusbarvolume.trial.UnlockTrialActivity;
import com.zaltevel.statusbarvolume.util.SharedFunctions;

import de.devmil.common.ui.color.ColorSelectorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private final String TAG = "SettingsActivity";
	/**
	 * Request codes tell the two child activities apart in onActivityResult.
	 */
	private final static int RQ_BUY_PREMIUM 		= 1;
	private final static int RQ_TIMEPICKER_TIMEOUT  = 2;
	
	private Context mContext = this;
	
	/**
	 * Last premium flag taken from billing or the unlock activity, always mirrored into
	 * Preferences.
	 */
	private boolean mIsPremium; // iap unlock status
	/**
	 * Set when billing setup reports that billing is unavailable, as opposed to other setup
	 * errors.
	 */
	private boolean googlePlayBillingUnavailable;
	
	
	//in-app billing:
	IabHelper mHelper;
	
	/**
	 * Handles the trial-status broadcast; it is registered in onResume and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver mTrialStatusReceiver = new TrialStatusReceiver();


	/**
	 * Returns true without adding any items, so no menu entries appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		
		addPreferencesFromResource(R.xml.main_prefs);
		
		// The entry values are set in code to the same three stream ids as
		// Preferences.DEFAULT_STREAM_TYPES, so stored selections match the ids that Preferences
		// and the stream broadcast carry.
		MultiSelectListPreference mMultiSelectListPreference = (MultiSelectListPreference)findPreference("stream_types");

		final String[] streams = {String.valueOf(AudioManager.STREAM_RING), String.valueOf(AudioManager.STREAM_ALARM), String.valueOf(AudioManager.STREAM_MUSIC)};
		
		mMultiSelectListPreference.setEntryValues(streams);
		mMultiSelectListPreference.setDefaultValue(streams);
		
		// Logs the stored selection and then the allowed ids, for diagnosis only.
		for(String v : mMultiSelectListPreference.getValues()) {
			
			Log.i(TAG, "value: " + v);
		}
		
		for(CharSequence v : mMultiSelectListPreference.getEntryValues()) {
			
			Log.i(TAG, "valueE: " + v);
		}
		
		
		Preference pref = findPreference("custom_timeout");

		// Fills the summary from the stored value before any click. This call also broadcasts the
		// current timeout.
		updateTimeoutTime();

		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference mPreference) {
				
				Intent intent = new Intent(mContext, BetterPickerActivity.class);
				
				intent.putExtra(BetterPickerActivity.EXTRA_PICKER, BetterPickerActivity.TIMEPICKER_CUSTOM_TIMEOUT);
				
				// The picker's result comes back in onActivityResult under RQ_TIMEPICKER_TIMEOUT
				// as an h:m:s string.
				startActivityForResult(intent, RQ_TIMEPICKER_TIMEOUT);
				
				
				return true;
			}
		});


		pref = findPreference("custom_foreground");


		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference mPreference) {
				
				showForegroundColorPicker();
				
				return true;
			}
		});




		String mLastAboutVersion;
		String mAboutSummary;

		mLastAboutVersion = getVersionName();

		mAboutSummary = String.format(getString(R.string.settings_about_summary),
				mLastAboutVersion);
		pref = findPreference("about");
		pref.setSummary(mAboutSummary);
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference mPreference) {
				
				SharedFunctions.showDialog(mContext, getString(R.string.settings_about_dialog_title), 
						getString(R.string.settings_about_dialog_body), getString(R.string.ok));
				
				return true;
			}
		});

		pref = findPreference("trial_status");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(mContext, UnlockTrialActivity.class);   
				i.putExtra("extra_show_explanation", false);
				startActivityForResult(i, RQ_BUY_PREMIUM);


				return false;
			}

		});

		//disable premium features if trial has expired or IAP payment is not completed
		if(!Preferences.getInstance(mContext).getIsPremium()) {

			// While the user has not yet been told the trial ended, CheckTrialStatusService is
			// started with the notification extra to check the trial. Once that flag is set, the
			// switch is disabled directly.
			if(!Preferences.getInstance(mContext).getNotifiedTrialEnded()) {
				Intent serviceIntent = new Intent(mContext, CheckTrialStatusService.class);   
				serviceIntent.putExtra("extra_show_notification", true);
				startService(serviceIntent);
			}
			else {

				disablePremiumFeatures();
			}


			// Runs in both branches, building the summary from the stored day count.
			updateTrialStatusPreferenceSummary();
		}
		else {

			// With premium the trial entry is hidden. At this point pref still refers to the
			// trial_status preference found earlier, so that is the one removed.
			PreferenceCategory mCategory = (PreferenceCategory)(findPreference("cat_misc"));
			Preference mPref = mCategory.findPreference("trial_status");

			if (mPref != null) {
				mCategory.removePreference(pref);
			}
		}



		// prepare in app billing:

		String base64EncodedPublicKey = getString(R.string.iab_key);

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// Setup completes asynchronously, and the inventory is queried only from the success
		// branch, so checkIsPremium never runs before setup finishes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);

					if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
						//user's device does not supply Google Play Billing for IAB
						googlePlayBillingUnavailable = true;

						Log.i(TAG, "Google Play billing unavailable");


					}

					return;
				}
				else {
					Log.d(TAG, "Setup successful");

					checkIsPremium();

				}

			}
		});

		// GAERegistration.register runs on its own thread, so onCreate does not wait for it.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				GAERegistration mGAERegistration = new GAERegistration(mContext);
				mGAERegistration.register();

			}
		});

		t.start();

	} 

	@Override
	protected void onResume() {
		super.onResume();

		// Register to receive trial status events from CheckStatusService

		IntentFilter filter = new IntentFilter(
				"com.zaltevel.statusbarvolume.intent.TRIAL_STATUS");
		// The action string must match the one the trial-status sender uses.
		registerReceiver(mTrialStatusReceiver, filter);

		// Paired with the unregister in onPause, so preference broadcasts go out only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().
		registerOnSharedPreferenceChangeListener(this);



	}

	@Override
	protected void onPause() {
		super.onPause();


		getPreferenceScreen().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// and that exception is swallowed here.
		if(mTrialStatusReceiver != null) {
			//capture error if receiver is not registered anymore
			try { 
				unregisterReceiver(mTrialStatusReceiver); 
			} catch (IllegalArgumentException e) {}
		}


	}
	
	/**
	 * Shows the stored timeout in whole seconds and broadcasts it in milliseconds. For example,
	 * 2500 ms displays as 2 because integer division drops the remainder.
	 */
	private void updateTimeoutTime() {
		int mInterval = (Preferences.getInstance(mContext).getCustomTimeoutPeriod());
		
		mInterval /= 1000;
		
		Log.i(TAG, "mTimeout: " + mInterval);
		String mCustomTimeoutPrefSummary;

		mCustomTimeoutPrefSummary = String.format(getString(R.string.settings_custom_timeout_summary),
				mInterval + "");


		Preference mCustomTimeoutPref = findPreference("custom_timeout");
		mCustomTimeoutPref.setSummary(mCustomTimeoutPrefSummary);
		
		Log.i(TAG, "timeout preference changed");
		
		
		Intent intent = new Intent();
		intent.setAction("com.zaltevel.statusbarvolume.action_pref_timeout_changed");
		intent.putExtra("extra_timeout", Preferences.getInstance(mContext).getCustomTimeoutPeriod());
		
		sendBroadcast(intent);
		
	}

	private void showForegroundColorPicker() {
		// Color.parseColor throws IllegalArgumentException on a malformed stored string; the
		// default "#FFFFFF" parses.
		int currentColor = Color.parseColor(Preferences.getInstance(mContext).getForegroundColor());
		
		ColorSelectorDialog mColorPicker = new ColorSelectorDialog(mContext, mOnForegroundColorChangedListenerDevmil, currentColor);
		mColorPicker.setTitle(getString(R.string.settings_customforeground_colorpicker_diag_title));
		
		mColorPicker.show();
	}


	ColorSelectorDialog.OnColorChangedListener mOnForegroundColorChangedListenerDevmil = new ColorSelectorDialog.OnColorChangedListener()
	{

		@Override
		public void colorChanged(int colorValue) {

			// Masks off alpha and formats the RGB part as six uppercase hex digits, so 0xFF12AB34
			// becomes "#12AB34". Storing it triggers the foreground colour broadcast through
			// onSharedPreferenceChanged.
			String hex = String.format("#%06X", 0xFFFFFF & colorValue);
			Preferences.getInstance(mContext).setForegroundColor(hex);
			
		}
	};
	
	/**
	 * Chooses among three summary strings: "1" and "0" replace the generic days-remaining text,
	 * and any other value keeps it.
	 */
	private void updateTrialStatusPreferenceSummary() {
		String daysRemaining = Preferences.getInstance(mContext).getTrialDaysRemaining();
		
		String price = getString(R.string.price_full_version);
		String trialStatusPrefSummary;
		
		trialStatusPrefSummary = String.format(getString(R.string.pref_trial_status_summary), daysRemaining, price);
		
		if(daysRemaining.equals("1")) {
			trialStatusPrefSummary = String.format(getString(R.string.pref_trial_status_last_day_summary), price);
		}
		
		if(daysRemaining.equals("0")) {
			trialStatusPrefSummary = String.format(getString(R.string.pref_trial_status_ended_summary), price);
		}
		
		Preference mPref = findPreference("trial_status");
		mPref.setSummary(trialStatusPrefSummary);
	}
	
	// in-app billing
	
	// Listener that's called when we finish querying the player's inventory
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				// On a query failure the stored premium flag is left unchanged.
				return;
			}

			// Do we have the premium upgrade?
			mIsPremium = inventory.hasPurchase(getString(R.string.sku_pro));
			Preferences.getInstance(mContext).setIsPremium(mIsPremium);
			Log.i(TAG, "mIsPremium: " + mIsPremium);

			// Only enables; a false result does not disable the switch here.
			if(mIsPremium) {
				enablePremiumFeatures();
			}

		}
	};

	private void checkIsPremium() {

		// queryInventoryAsync can throw IllegalStateException, which is caught and logged.
		if (mHelper != null) {
			try {

				mHelper.queryInventoryAsync(mGotInventoryListener);
			} 
			catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException");
			}
		}


	}


	void complain(String message) {

		Log.e(TAG, "**** IAP Error: " + message);

	}

	void alert(String message) {

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();

	}

	/**
	 * Re-enables the switch without changing whether it is checked.
	 */
	private void enablePremiumFeatures() {
		
		SwitchPreference mPref = (SwitchPreference)findPreference("enabled");
		mPref.setEnabled(true);
		
	}
	
	private void disablePremiumFeatures() {
		
		SwitchPreference mPref = (SwitchPreference)findPreference("enabled");
		// Unchecking persists enabled=false, which produces the enabled broadcast while the change
		// listener is registered.
		mPref.setChecked(false);
		mPref.setEnabled(false);
		
	}
	


	/**
	 * Any broadcast with the trial-status action is treated as trial ended; the intent's contents
	 * are not read.
	 */
	class TrialStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received trial status in TrialStatusReceiver - trial ended");

			disablePremiumFeatures();

			updateTrialStatusPreferenceSummary();

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "requestCode: " + requestCode);
		switch(requestCode) {

		case RQ_BUY_PREMIUM:

			// -1 is Activity.RESULT_OK, and the "result" extra decides premium.
			// enablePremiumFeatures runs even when that extra is false.
			if (resultCode == -1) {

				mIsPremium = data.getBooleanExtra("result", false);
				Preferences.getInstance(mContext).setIsPremium(mIsPremium);
				Log.i(TAG, "IAB-Unlock result: " + mIsPremium);

				enablePremiumFeatures();

			}
			// 0 is RESULT_CANCELED. data is read without a null check, so the unlock activity must
			// return an intent even on cancel.
			if(resultCode == 0) {
				//user brought to purchase screen, pressed back button
				//or error occurred
				Log.i(TAG, "IAB-Unlock purchase cancelled / error");

				boolean alreadyOwned = data.getBooleanExtra("already_owned", false);
				Log.i(TAG, "alreadyOwned: " + alreadyOwned);
				if(alreadyOwned) {
					Preferences.getInstance(mContext).setIsPremium(true);
					enablePremiumFeatures();
				}

			}
			break;
		case RQ_TIMEPICKER_TIMEOUT:
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("extra_hms");
				
				Log.i(TAG, "result: " + result);
				
				// Expects exactly three colon-separated integers. Fewer parts throw
				// ArrayIndexOutOfBoundsException, and non-numeric parts throw
				// NumberFormatException.
				String[] arrResult = result.split(":");
				
				int hours = Integer.valueOf(arrResult[0]);
				int minutes = Integer.valueOf(arrResult[1]);
				int seconds = Integer.valueOf(arrResult[2]);
				
				// For example, "0:01:30" gives ((0*60)+1)*60+30 = 90 seconds.
				int sum = ((((hours*60) + minutes) * 60) + seconds);
				
				Log.i(TAG, "result (in seconds): " + sum);
				
				// A zero duration is raised to one second, so the smallest stored value is 1000
				// ms.
				if(sum < 1) {
					sum = 1;
				}
				
				
				// Converts to milliseconds, so 90 seconds is stored as 90000.
				sum *= 1000;
				
				Log.i(TAG, "result (stored): " + sum);
				
				// Writing fires onSharedPreferenceChanged, which broadcasts the timeout, and
				// updateTimeoutTime then broadcasts it a second time.
				Preferences.getInstance(mContext).setCustomTimeoutPeriod(sum);
				
				
				updateTimeoutTime();
				
			}
	
			if(resultCode == RESULT_CANCELED) {
				
				Log.i(TAG, "TIMEPICKER_TIMEOUT RESULT_CANCELED");
			}
			
			
			
			break;

	
		}
		
	}
	
	
	/**
	 * Falls back to "1.0" when the package info cannot be found.
	 */
	private String getVersionName() {
	    String version;
	    String packageName = mContext.getPackageName();
	    try {
	        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
	        version = packageInfo.versionName;
	        return version;
	    } catch (PackageManager.NameNotFoundException e) {
	        return "1.0";
	    }
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
		
		// Any change re-enables the switch when premium, and this runs before the key is examined.
		boolean isPremium = Preferences.getInstance(mContext).getIsPremium();
		
		if(isPremium) {
			enablePremiumFeatures();
		}
		
		Log.i(TAG, "preference changed" + key);
		
		Intent i = new Intent();
		
		// Each handled key maps to one action and one extra, with defaults that match those in
		// Preferences.reloadPreferences.
		if (key.equals("enabled")) {
			Log.i(TAG, "enabled preference changed");
			
			i.setAction("com.zaltevel.statusbarvolume.action_pref_enabled_changed");
			boolean isEnabled = sharedPreferences.getBoolean("enabled", true);
			
			i.putExtra("extra_enabled", isEnabled);
		}
		else if (key.equals("timeout_period")) {
			Log.i(TAG, "timeout preference changed");
			
			i.setAction("com.zaltevel.statusbarvolume.action_pref_timeout_changed");
			int customTimeout = sharedPreferences.getInt("timeout_period", 2500);
			
			i.putExtra("extra_timeout", customTimeout);
		}
		else if (key.equals("mute_beep")) {
			Log.i(TAG, "beep preference changed");
			
			i.setAction("com.zaltevel.statusbarvolume.action_pref_beep_changed");
			boolean isBeep = sharedPreferences.getBoolean("mute_beep", false);
			
			i.putExtra("extra_beep", isBeep);
		}
		else if (key.equals("stream_types")) {
			Log.i(TAG, "panel sliders preference changed");
			
			i.setAction("com.zaltevel.statusbarvolume.action_pref_panel_sliders_changed");

			// The set is copied into an ArrayList because the intent extra must be a list.
			ArrayList<String> mStreams = new ArrayList<String>(sharedPreferences.getStringSet("stream_types", new HashSet<String>(Arrays.asList(Preferences.DEFAULT_STREAM_TYPES))));

			i.putStringArrayListExtra("extra_panel_sliders", mStreams);
		}
		else if (key.equals("link_volumes")) {
			Log.i(TAG, "link volumes preference changed");

			i.setAction("com.zaltevel.statusbarvolume.action_pref_link_volumes_changed");
			boolean isLinkVolumes = sharedPreferences.getBoolean("link_volumes", true);

			i.putExtra("extra_link_volumes", isLinkVolumes);
		}
		else if (key.equals("foreground_color")) {
			Log.i(TAG, "foreground color preference changed");

			i.setAction("com.zaltevel.statusbarvolume.action_pref_foreground_color_changed");
			String foregroundColor = sharedPreferences.getString("foreground_color", "#FFFFFF");

			i.putExtra("extra_foreground_color", foregroundColor);
		}
		

		// Sent for every key. For keys not listed above, the intent carries no action and no
		// extras.
		sendBroadcast(i);
	}

}
