/*
 * Base for the Robolectric tests. Before each test it resets state that would otherwise carry over
 * between tests in one JVM: the Preferences singleton, registered Xposed hooks and the owned SKU.
 * It also makes AsyncTasks run inline, gives the app a new device id and starts the local trial
 * server once per JVM. Subclasses use the helpers to open settings, tap preferences, drain the
 * main looper and find broadcasts.
 */
package com.zaltevel.statusbarvolume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.zaltevel.statusbarvolume.billing.IabHelper;
import com.zaltevel.statusbarvolume.trial.CheckTrialStatusService;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import trialserver.TrialServer;

/** A fresh app per test: its own device id, no preferences singleton, hooks or owned SKU left over. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Static, so it survives across test instances and the server is started only once.
	 */
	private static boolean sTrialServerUp;
	protected Application app;
	protected String deviceId;

	@Before
	public void freshApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Dropping the cached instance makes the next getInstance read the preferences afresh.
		Preferences.getInstance(app).killInstance();
		((Map<?, ?>) ReflectionHelpers.getStaticField(XposedBridge.class, "sHooks")).clear();
		IabHelper.setOwnedSkuForTest(null);
		// Background work runs at once on the calling thread; work posted back to the main looper
		// still needs idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		newDevice();
		if (!sTrialServerUp) {
			File store = File.createTempFile("trial", ".properties");
			store.deleteOnExit();
			// The port comes from BASEURL, so the app's requests reach this server.
			TrialServer.start(URI.create(CheckTrialStatusService.BASEURL).getPort(), store);
			sTrialServerUp = true;
		}
	}

	protected void newDevice() {
		deviceId = UUID.randomUUID().toString();
		// ANDROID_ID is the value SharedFunctions.getDeviceId reads.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
	}

	protected Preferences prefs() {
		return Preferences.getInstance(app);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SettingsActivity settings() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// Idling lets the work started while the activity was created finish before the screen is
		// inspected.
		idle();
		return settings;
	}

	/** Taps a preference as the user does. */
	protected static Preference tap(PreferenceActivity screen, String key) {
		Preference pref = screen.findPreference(key);
		pref.performClick(screen.getPreferenceScreen());
		idle();
		return pref;
	}

	/** The last broadcast with this action. */
	protected android.content.Intent broadcast(String action) {
		List<android.content.Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searching from the end returns the newest broadcast with the action; the result is null
		// if none was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		}
		return null;
	}
}
