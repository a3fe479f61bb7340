/*
 * Caches the app's settings from the default SharedPreferences in one process-wide instance, so
 * callers read fields instead of querying storage. getInstance builds the instance on first use;
 * the constructor registers it as a change listener and loads every value through
 * reloadPreferences. Any later change to any key reloads all fields again. Setters update the
 * cached field first and then commit the value, which in turn fires onSharedPreferenceChanged and
 * another full reload. Defaults live only in reloadPreferences, so a key that was never written
 * reads as its default there.
 */
package com.zaltevel.statusbarvolume;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Preferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Single shared instance, created lazily by getInstance and cleared only by killInstance.
     */
    private static Preferences mInstance = null;

    private SharedPreferences mPref;

    private Context mContext;
	
	// defaults:
	public final static String[] DEFAULT_STREAM_TYPES = {String.valueOf(AudioManager.STREAM_RING),
														 String.valueOf(AudioManager.STREAM_ALARM),
														 String.valueOf(AudioManager.STREAM_MUSIC)};
	
	public final static String DEFAULT_FOREGROUND_COLOR = "#FFFFFF";
	
	// keys:
	public final static String PREF_KEY_ENABLED				= "enabled";
	/**
	 * SettingsActivity compares change keys against these same literal strings, so a renamed key
	 * must change there as well.
	 */
	public static final String PREF_KEY_CUSTOM_TIMEOUT_PERIOD = "timeout_period";
	public static final String PREF_KEY_STREAM_TYPES = "stream_types";
	public final static String PREF_KEY_MUTE_BEEP			= "mute_beep";
	public final static String PREF_KEY_LINK_VOLUMES			= "link_volumes";
	public final static String PREF_KEY_FOREGROUND_COLOR		= "foreground_color";
	public final static String PREF_KEY_SAFE_MODE			= "safe_mode";
	
	// premium (unlock payment states):
	public final static String PREF_KEY_PREMIUM				= "premium";
	public final static String PREF_KEY_PREMIUM_AMAZON		= "premium_amazon";
	public final static String PREF_KEY_PREMIUM_STANDALONE	= "premium_standalone";
	
	public final static String PREF_KEY_FIRST_LAUNCH			= "first_launch";
	
	public final static String PREF_KEY_NOTIFIED_TRIAL_ENDED	= "notified_trial_ended";
	public final static String PREF_KEY_TRIAL_DAYS_REMAINING	= "trial_days_remaining";
	
	/**
	 * Cached copies of the stored values, all refreshed together by reloadPreferences.
	 */
	private boolean mIsEnabled;
	private boolean mIsPremium;
	private boolean mIsPremiumAmazon;
	private boolean mIsPremiumStandalone;
	private boolean mIsFirstLaunch;
	private boolean mIsSafeMode;
	private String mForegroundColor;
	/**
	 * Held in milliseconds: SettingsActivity stores picker seconds times 1000 and shows the value
	 * divided by 1000.
	 */
	private int mCustomTimeoutPeriod;
	private Set<String> mStreamTypes;
	private boolean mMuteBeep;
	private boolean mLinkVolumes;
	private boolean mNotifiedTrialEnded;
	/**
	 * Kept as a string; SettingsActivity compares it against "1" and "0" to pick its summary text.
	 */
	private String mTrialDaysRemaining;


    private Preferences(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Because of this registration, every later write to any key, including writes from this
        // class's own setters, triggers reloadPreferences.
        mPref.registerOnSharedPreferenceChangeListener(this);
        mContext = context;
        
        reloadPreferences();
    }
    
    /**
     * Rereads every key whatever changed, so the cached fields always reflect storage together.
     * Defaults are enabled true, timeout 2500 ms, link volumes true, first launch true and 14
     * trial days.
     */
    public void reloadPreferences() {
    	
    	mIsEnabled = mPref.getBoolean(PREF_KEY_ENABLED, true);
    	mCustomTimeoutPeriod = mPref.getInt(PREF_KEY_CUSTOM_TIMEOUT_PERIOD, 2500);
    	mIsSafeMode = mPref.getBoolean(PREF_KEY_SAFE_MODE, false);
    	mStreamTypes = mPref.getStringSet(PREF_KEY_STREAM_TYPES, new HashSet<String>(Arrays.asList(Preferences.DEFAULT_STREAM_TYPES)));
    	mMuteBeep = mPref.getBoolean(PREF_KEY_MUTE_BEEP, false);
    	mLinkVolumes = mPref.getBoolean(PREF_KEY_LINK_VOLUMES, true);
    	mForegroundColor = mPref.getString(PREF_KEY_FOREGROUND_COLOR, DEFAULT_FOREGROUND_COLOR);
    	mIsPremium = mPref.getBoolean(PREF_KEY_PREMIUM, false);
    	mIsPremiumAmazon = mPref.getBoolean(PREF_KEY_PREMIUM_AMAZON, false);
    	mIsPremiumStandalone = mPref.getBoolean(PREF_KEY_PREMIUM_STANDALONE, false);
    	mIsFirstLaunch = mPref.getBoolean(PREF_KEY_FIRST_LAUNCH, true);
    	
    	mNotifiedTrialEnded = mPref.getBoolean(PREF_KEY_NOTIFIED_TRIAL_ENDED, false);
    	mTrialDaysRemaining = mPref.getString(PREF_KEY_TRIAL_DAYS_REMAINING, String.valueOf(14));
    }
    
    /**
     * Drops the static reference, so the next getInstance builds a new instance and rereads
     * storage.
     */
    public void killInstance() {
    	mInstance = null;
    }
    
    

    /**
     * The context passed on the first call is the one kept; contexts passed later are ignored
     * until killInstance clears the instance.
     */
    public static Preferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }

        return mInstance;
    }

    public boolean getIsEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.mIsEnabled = isEnabled;
        // commit writes synchronously before returning, and the registered listener then reloads
        // all fields. The other setters follow the same pattern.
        mPref.edit().putBoolean(PREF_KEY_ENABLED, mIsEnabled).commit();
    }

    // provide seamless integration for multiple IAP providers / Unlock checks
    // so that our main code needs to pick up only one field
    public boolean getIsPremium() {
        // Premium if any one of the three unlock sources is set. For example, IAP false and Amazon
        // true still returns true.
        return mIsPremium || mIsPremiumStandalone || mIsPremiumAmazon;
    }    

    /**
     * Returns only the in-app billing flag, unlike getIsPremium, which combines all three sources.
     */
    public boolean getIsPremiumIAP() {
        return mIsPremium;
    }

    public boolean getIsPremiumAmazon() {
        return mIsPremiumAmazon;
    }

    public boolean getIsPremiumStandalone() {
        return mIsPremiumStandalone;
    }

    public void setIsPremium(boolean isPremium) {
        this.mIsPremium = isPremium;
        mPref.edit().putBoolean(PREF_KEY_PREMIUM, mIsPremium).commit();
    }
    public void setIsPremiumAmazon(boolean isPremiumAmazon) {
        this.mIsPremiumAmazon = isPremiumAmazon;
        mPref.edit().putBoolean(PREF_KEY_PREMIUM_AMAZON, mIsPremiumAmazon).commit();
    }
    
    public void setIsPremiumStandalone(boolean isPremiumStandalone) {
        this.mIsPremiumStandalone = isPremiumStandalone;
        mPref.edit().putBoolean(PREF_KEY_PREMIUM_STANDALONE, mIsPremiumStandalone).commit();
    }

    public boolean getIsFirstLaunch() {
        return mIsFirstLaunch;
    }
    
    public void setIsFirstLaunch(boolean isLaunch) {
        this.mIsFirstLaunch = isLaunch;
        mPref.edit().putBoolean(PREF_KEY_FIRST_LAUNCH, mIsFirstLaunch).commit();
    }


    public int getCustomTimeoutPeriod() {
        return mCustomTimeoutPeriod;
    }

    public void setCustomTimeoutPeriod(int customtimeout) {
        this.mCustomTimeoutPeriod = customtimeout;
        mPref.edit().putInt(PREF_KEY_CUSTOM_TIMEOUT_PERIOD, mCustomTimeoutPeriod).commit();
    }

    
    public boolean getIsSafeMode() {
    	return mIsSafeMode;
    }
    
    public Set<String> getStreamTypes() {
        // Returns the cached set object as read from storage, not a new set.
        return mStreamTypes;
    }

    public void setIsSafeMode(boolean safemode) {
        this.mIsSafeMode = safemode;
        mPref.edit().putBoolean(PREF_KEY_SAFE_MODE, mIsSafeMode).commit();
    }

    public boolean getMuteBeep() {
        return mMuteBeep;
    }
    
    public boolean getLinkVolumes() {
    	return mLinkVolumes;
    }

    public String getForegroundColor() {
        return mForegroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.mForegroundColor = foregroundColor;
        mPref.edit().putString(PREF_KEY_FOREGROUND_COLOR, mForegroundColor).commit();
    }
    
    
    public boolean getNotifiedTrialEnded() {
    	return mNotifiedTrialEnded;
    }
    public void setNotifiedTrialEnded(boolean notified) {
    	this.mNotifiedTrialEnded = notified;
    	mPref.edit().putBoolean(PREF_KEY_NOTIFIED_TRIAL_ENDED, mNotifiedTrialEnded).commit();
    }
    
    public String getTrialDaysRemaining() {
    	return mTrialDaysRemaining;
    }
    public void setTrialDaysRemaining(String daysRemaining) {
    	this.mTrialDaysRemaining = daysRemaining;
    	mPref.edit().putString(PREF_KEY_TRIAL_DAYS_REMAINING, mTrialDaysRemaining).commit();
    }


    /**
     * Ignores both arguments and reloads every field.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		reloadPreferences();
	}

}
