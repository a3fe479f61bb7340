/*
 * Replaces the system volume panel with a custom one and applies user settings to audio behaviour,
 * using Xposed method hooks. initZygote hooks AudioService so that, each time it rebuilds its
 * stream aliases, the notification stream is re-linked to or unlinked from ring according to the
 * saved preference. init hooks the VolumePanel constructor to capture the system instance, read
 * the settings and build the custom panel. It also hooks the beep and show-volume methods to mute
 * the beep and to hide the system view and forward the event. All hooks and the broadcast receiver
 * share static fields, so a settings broadcast changes behaviour right away without a restart.
 */
package com.zaltevel.statusbarvolume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.HashSet;
import java.util.Set;

public class ModVolumePanel {
	// Intent actions.
	public static final String ACTION_PREF_ENABLED_CHANGED = "com.zaltevel.statusbarvolume.action_pref_enabled_changed";
	public static final String ACTION_PREF_TIMEOUT_CHANGED = "com.zaltevel.statusbarvolume.action_pref_timeout_changed";
	public static final String ACTION_PREF_BEEP_CHANGED = "com.zaltevel.statusbarvolume.action_pref_beep_changed";
	public static final String ACTION_PREF_PANEL_SLIDERS_CHANGED = "com.zaltevel.statusbarvolume.action_pref_panel_sliders_changed";
	public static final String ACTION_PREF_LINK_VOLUMES_CHANGED = "com.zaltevel.statusbarvolume.action_pref_link_volumes_changed";
	public static final String ACTION_PREF_FOREGROUND_COLOR_CHANGED = "com.zaltevel.statusbarvolume.action_pref_foreground_color_changed";

	// Intent extras
	public static final String EXTRA_ENABLED = "extra_enabled";
	public static final String EXTRA_TIMEOUT = "extra_timeout";
	public static final String EXTRA_BEEP = "extra_beep";
	public static final String EXTRA_PANEL_SLIDERS = "extra_panel_sliders";
	public static final String EXTRA_LINK_VOLUMES = "extra_link_volumes";
	public static final String EXTRA_FOREGROUND_COLOR = "extra_foreground_color";

	// Permission a sender of the intent actions must hold; only apps signed as this one get it.
	public static final String PERMISSION_CHANGE_SETTINGS = "com.zaltevel.statusbarvolume.permission.CHANGE_SETTINGS";

	public static final String PACKAGE_NAME = "android";
	private static final String TAG = "ModVolumePanel";
	private static final String CLASS_AUDIO_SERVICE = "android.media.AudioService";
	private static final String CLASS_STREAM_CONTROL = "android.view.VolumePanel$StreamControl";
	private static final String CLASS_VIEW_GROUP = "android.view.ViewGroup";
	private static final String CLASS_VOLUME_PANEL = "android.view.VolumePanel";
	private static final boolean DEBUG = true;
	private static final int STREAM_RING = 2;
	private static final int STREAM_NOTIFICATION = 5;

	// Our own volume panel, shown instead of the system one.
	private static VolumePanel mCustomVolumePanel;
	// The hooked system VolumePanel instance.
	private static Object mVolumePanel;

	// Whether notification volume is linked to ring volume.
	private static boolean mVolumesLinked = true;
	// Main status of our module.
	private static boolean mIsEnabled = true;
	// Muted beep state.
	private static boolean mMuteBeep = false;
	// Values of the sliders to be shown within the panel.
	private static Set<String> mPanelSliders;
	// Voice capability as read from the system VolumePanel.
	private static boolean mVoiceCapable;

	// Broadcasts to receive from our extension app.
	private static BroadcastReceiver mBrodcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch below checks hasExtra first, so a broadcast without the expected extra
			// leaves the current state unchanged.
			log("onReceive action: " + intent.getAction());

			if (intent.getAction().equals(ACTION_PREF_ENABLED_CHANGED)) {
				if (intent.hasExtra(EXTRA_ENABLED)) {
					mIsEnabled = intent.getBooleanExtra(EXTRA_ENABLED, true);

					// The show-volume hook hides the system panel view; making it visible again
					// here brings the system panel back once the module is turned off.
					if (!mIsEnabled) showVolumePanel();

					log("mIsEnabled set to: " + mIsEnabled);
				}
			} else if (intent.getAction().equals(ACTION_PREF_TIMEOUT_CHANGED)) {
				if (intent.hasExtra(EXTRA_TIMEOUT)) {
					// The timeout is not kept in a static field and is only passed to the custom
					// panel, so a change that arrives before that panel exists is dropped.
					final int mTimeout = intent.getIntExtra(EXTRA_TIMEOUT, 2500);

					if (mCustomVolumePanel != null) mCustomVolumePanel.setTimeoutTime(mTimeout);

					log("mTimeout set to: " + mTimeout);
				}
			} else if (intent.getAction().equals(ACTION_PREF_BEEP_CHANGED)) {
				if (intent.hasExtra(EXTRA_BEEP)) {
					mMuteBeep = intent.getBooleanExtra(EXTRA_BEEP, false);

					log("mMuteBeep set to: " + mMuteBeep);
				}
			} else if (intent.getAction().equals(ACTION_PREF_PANEL_SLIDERS_CHANGED)) {
				if (intent.hasExtra(EXTRA_PANEL_SLIDERS)) {
					// The list is copied into a new set, so duplicate slider names collapse to one
					// entry.
					mPanelSliders = new HashSet<String>(intent.getStringArrayListExtra(EXTRA_PANEL_SLIDERS));

					if (mCustomVolumePanel != null) mCustomVolumePanel.setPanelSliders(mPanelSliders);

					log("mPanelSliders changed");
				}
			} else if (intent.getAction().equals(ACTION_PREF_LINK_VOLUMES_CHANGED)) {
				if (intent.hasExtra(EXTRA_LINK_VOLUMES)) {
					mVolumesLinked = intent.getBooleanExtra(EXTRA_LINK_VOLUMES, true);

					log("link volumes now: " + mVolumesLinked);

					if (mCustomVolumePanel != null) mCustomVolumePanel.updateLinkVolumes(mVolumesLinked);

					// Re-apply the notification stream alias in AudioService through reflection.
					try {
						// AudioService is reached through the captured system panel's
						// mAudioService field, and the alias table is rewritten at once instead of
						// waiting for AudioService's own update. Any Throwable from the reflection
						// is logged, and the new flag stays stored in mVolumesLinked.
						final Object audioService = XposedHelpers.getObjectField(mVolumePanel, "mAudioService");
						updateStreamVolumeAlias(audioService);

					} catch (Throwable e) {
						XposedBridge.log(e);
					}
				}
			} else if (intent.getAction().equals(ACTION_PREF_FOREGROUND_COLOR_CHANGED)) {
				if (intent.hasExtra(EXTRA_FOREGROUND_COLOR)) {
					final String mForegroundColorString = intent.getStringExtra(EXTRA_FOREGROUND_COLOR);
					// The extra is sent as a colour string and converted here to a packed int for
					// the custom panel.
					final int mForegroundColor = Color.parseColor(mForegroundColorString);

					if (mCustomVolumePanel != null) mCustomVolumePanel.setForegroundColor(mForegroundColor);

					log("foreground color changed");
				}
			}
		}
	};

	private static void log(String message) {
		// Output goes to the Xposed log with the TAG prefix, so it shows up even though this code
		// runs inside another process.
		XposedBridge.log(TAG + ": " + message);
	}

	/**
	 * Hooks AudioService from zygote.
	 *
	 * @param prefs the XSharedPreferences object
	 */
	public static void initZygote(final XSharedPreferences prefs) {
		// A failure to find or hook the class is only logged, so the other hooks still install.
		try {
			// A hook into AudioService.updateStreamVolumeAlias() to reset the volume alias relation based on user preference.
			final Class<?> classAudioService = XposedHelpers.findClass(CLASS_AUDIO_SERVICE, null);

			XposedHelpers.findAndHookMethod(classAudioService, "updateStreamVolumeAlias",
					boolean.class, new XC_MethodHook() {

						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {
							// Running after the original method means the system's own alias
							// assignment is overwritten, not preempted.
							log("AudioService.updateStreamVolumeAlias()");

							// Reloading picks up changes the settings app wrote since the
							// preferences were first read; the key defaults to linked.
							prefs.reload();
							mVolumesLinked = prefs.getBoolean("link_volumes", true);

							if (DEBUG) log("mVolumesLinked: " + mVolumesLinked);

							updateStreamVolumeAlias(param.thisObject);
						}
					});
		} catch (Throwable e) {
			XposedBridge.log(e);
		}
	}

	/**
	 * Hooks the system VolumePanel.
	 *
	 * @param prefs the XSharedPreferences object
	 * @param classLoader the application's class loader
	 */
	public static void init(final XSharedPreferences prefs, ClassLoader classLoader) {
		try {
			// Hook the system volume panel.
			final Class<?> classVolumePanel = XposedHelpers.findClass(CLASS_VOLUME_PANEL, classLoader);

			// Every constructor is hooked, so whichever one the system uses, the last VolumePanel
			// built becomes mVolumePanel.
			XposedBridge.hookAllConstructors(classVolumePanel, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					// Obtain original VolumePanel object to manipulate it later.
					mVolumePanel = param.thisObject;

					mVoiceCapable = XposedHelpers.getBooleanField(param.thisObject, "mVoiceCapable");

					// Register to broadcasts from the extension app.
					final Context context = (Context) XposedHelpers.getObjectField(mVolumePanel, "mContext");

					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(ACTION_PREF_ENABLED_CHANGED);
					intentFilter.addAction(ACTION_PREF_TIMEOUT_CHANGED);
					intentFilter.addAction(ACTION_PREF_BEEP_CHANGED);
					intentFilter.addAction(ACTION_PREF_PANEL_SLIDERS_CHANGED);
					intentFilter.addAction(ACTION_PREF_LINK_VOLUMES_CHANGED);
					intentFilter.addAction(ACTION_PREF_FOREGROUND_COLOR_CHANGED);

					// Only senders that hold PERMISSION_CHANGE_SETTINGS are delivered these
					// broadcasts. The receiver is registered before mCustomVolumePanel exists, and
					// the null checks in onReceive cover broadcasts that arrive in between.
					context.registerReceiver(mBrodcastReceiver, intentFilter, PERMISSION_CHANGE_SETTINGS, null);

					// Obtain settings from the extension to initialize our VolumePanel instance.
					Context mAppContext = context.createPackageContext(XposedInit.APP_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);

					// CONTEXT_IGNORE_SECURITY lets the settings app's code and resources be loaded
					// through this context, so its Preferences class can read the saved values.
					mIsEnabled = Preferences.getInstance(mAppContext).getIsEnabled();
					mMuteBeep = Preferences.getInstance(mAppContext).getMuteBeep();
					mPanelSliders = Preferences.getInstance(mAppContext).getStreamTypes();
					mVolumesLinked = Preferences.getInstance(mAppContext).getLinkVolumes();

					// Create instance of our own custom VolumePanel.
					mCustomVolumePanel = new VolumePanel(mAppContext);

					log("VolumePanel initialized and mVolumePanel obtained");
				}
			});

			// Suppress the volume beep when muted.
			XposedHelpers.findAndHookMethod(classVolumePanel, "onPlaySound",
					int.class, int.class, new XC_MethodHook() {

						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							// Setting a result before the original method runs skips that method,
							// so no beep plays.
							if (mMuteBeep) param.setResult(null);
						}
					});

			// A hook into VolumePanel.onShowVolumeChanged() to override the default VolumePanel.
			XposedHelpers.findAndHookMethod(classVolumePanel, "onShowVolumeChanged",
					int.class, int.class, new XC_MethodHook() {

						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {
							log("onShowVolumeChanged");

							// Override default volume panel only if enabled.
							if (mIsEnabled) {
								// The original method has already run and shown the system panel,
								// so its view is hidden just before the custom panel is updated.
								hideVolumePanel();

								// Obtain stream type from parameters.
								final int streamType = (Integer) param.args[0];
								log("streamType: " + streamType);

								// Obtain system context and create the remote context from our extension apk.
								Context context = (Context) XposedHelpers.getObjectField(mVolumePanel, "mContext");
								// The original flags argument is not forwarded; the custom panel
								// always receives show-UI plus vibrate.
								Context mAppContext = context.createPackageContext(XposedInit.APP_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);

								// -200 marks the remote stream.
								if (streamType == -200)
									mCustomVolumePanel.postRemoteVolumeChanged(streamType, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
								else
									mCustomVolumePanel.postVolumeChanged(streamType, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
							}
						}
					});
		} catch (Throwable e) {
			// One catch covers all three hooks, so an exception while installing one also stops
			// the hooks after it from being installed.
			XposedBridge.log(e);
		}
	}

	/**
	 * Operates on the private array mStreamVolumeAlias.
	 *
	 * @param audioService Instance of AudioService to get the mVoiceCapable value and the mStreamVolumeAlias array.
	 */
	private static void updateStreamVolumeAlias(Object audioService) {
		if (audioService != null) {
			try {
				// Notification follows ring only when the user links them and AudioService reports
				// voice capability; when linked but not voice capable, the entry keeps
				// STREAM_NOTIFICATION (5).
				final boolean notificationFollowsRing = mVolumesLinked && XposedHelpers.getBooleanField(audioService, "mVoiceCapable");
				final int[] mStreamVolumeAlias = (int[]) XposedHelpers.getObjectField(audioService, "mStreamVolumeAlias");

				// Only the notification slot of the alias table is touched. For example, when
				// linked on a voice-capable device, index 5 becomes 2, so notification volume
				// follows ring volume.
				mStreamVolumeAlias[STREAM_NOTIFICATION] = notificationFollowsRing ? STREAM_RING : STREAM_NOTIFICATION;

				// The element was already changed in place on this same array; the write stores
				// that same reference back into the field.
				XposedHelpers.setObjectField(audioService, "mStreamVolumeAlias", mStreamVolumeAlias);

				log("AudioService mStreamVolumeAlias updated, STREAM_NOTIFICATION set to: " + mStreamVolumeAlias[STREAM_NOTIFICATION]);
			} catch (Throwable e) {
				XposedBridge.log(e);
			}
		}
	}

	/**
	 * Hides the system volume panel.
	 */
	private static void hideVolumePanel() {
		// Before any VolumePanel has been constructed there is nothing to hide, so the call does
		// nothing.
		if (mVolumePanel != null) {
			final View mPanel = (View) XposedHelpers.getObjectField(mVolumePanel, "mPanel");
			// GONE hides the view and frees its layout space, while the system panel object itself
			// keeps running.
			mPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the system volume panel again.
	 */
	private static void showVolumePanel() {

		if (mVolumePanel != null) {
			final View mPanel = (View) XposedHelpers.getObjectField(mVolumePanel, "mPanel");
			// Only the view's visibility changes back; nothing else about the system panel is
			// reset.
			mPanel.setVisibility(View.VISIBLE);
		}
	}

}
