/*
 * Drives an Xposed module inside Robolectric with no real Xposed host. boot reads the module's
 * entry class from the xposed_init asset and feeds it the three host callbacks in the order the
 * host uses them: zygote init, then resources, then package load. It then builds AudioService and
 * the system VolumePanel through XposedBridge.invokeHooked, so the module's hooks run around those
 * constructors. call invokes later system methods the same way and drains the main looper, so the
 * dialogs and messages the hooks post exist before moduleShows reads the latest dialog.
 */
package com.zaltevel.statusbarvolume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XResources;
import android.media.AudioManager;
import android.media.AudioService;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Does the Xposed host's part under Robolectric: loads the module as Xposed does at boot, creates
 * the system's AudioService and VolumePanel through the hooks, raises a volume change and a key
 * beep, then starts the settings app from its launcher entry. Run: mvn test -Dtest=ModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

	/** Boots the hooked system: returns the system VolumePanel, created through the module's hooks. */
	public static android.view.VolumePanel boot(Context system) throws Throwable {
		// Only the first line of xposed_init is read and trimmed, so only one entry class is
		// loaded.
		BufferedReader init = new BufferedReader(new InputStreamReader(system.getAssets().open("xposed_init")));
		// newInstance needs a public no-argument constructor. The casts below need the class to
		// implement all three hook interfaces, or they throw ClassCastException.
		Object module = Class.forName(init.readLine().trim()).newInstance();
		init.close();

		IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
		// modulePath is taken from the running application's sourceDir, because the module and
		// this app are one package.
		startup.modulePath = system.getApplicationInfo().sourceDir;
		((IXposedHookZygoteInit) module).initZygote(startup);

		XC_InitPackageResources.InitPackageResourcesParam resources = new XC_InitPackageResources.InitPackageResourcesParam();
		// The resources param and the load param both name the android package.
		resources.packageName = "android";
		// XResources wraps the application's own Resources.
		resources.res = new XResources(system.getResources());
		((IXposedHookInitPackageResources) module).handleInitPackageResources(resources);

		XC_LoadPackage.LoadPackageParam load = new XC_LoadPackage.LoadPackageParam();
		load.packageName = "android";
		// The test's class loader is given, so the module resolves AudioService and VolumePanel
		// from the test classpath.
		load.classLoader = ModuleExample.class.getClassLoader();
		((IXposedHookLoadPackage) module).handleLoadPackage(load);

		// A null receiver with a Constructor makes invokeHooked build a new instance, with the
		// hooks running around construction.
		Object audioService = XposedBridge.invokeHooked(AudioService.class.getConstructor(Context.class), null, system);
		call(audioService, "updateStreamVolumeAlias", false);
		return (android.view.VolumePanel) XposedBridge.invokeHooked(
				android.view.VolumePanel.class.getConstructor(Context.class, AudioService.class), null, system, audioService);
	}

	/** Calls a system method through the hooks, as the system would. */
	public static Object call(Object target, String name, Object... args) throws Throwable {
		// Parameter types are inferred from the arguments: Boolean becomes boolean and anything
		// else becomes int. So call(panel, "onPlaySound", STREAM_RING, 0) looks up (int, int), and
		// only methods whose parameters are all int or boolean can be reached.
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
		}
		// getDeclaredMethod searches only the runtime class itself, not its superclasses.
		Object result = XposedBridge.invokeHooked(target.getClass().getDeclaredMethod(name, types), target, args);
		// Draining the looper runs whatever the hooked method posted before the result is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/** What the module's own panel shows: "label level/max" for each slider, or "hidden". */
	public static String moduleShows() {
		// The latest dialog created anywhere is taken as the module's panel. With no dialog, or
		// one that is not showing, the result is "hidden".
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) return "hidden";
		ViewGroup sliders = (ViewGroup) dialog.findViewById(R.id.slider_group);
		StringBuilder shows = new StringBuilder();
		// For two rows the result reads like "label 3/7, label 5/15", with progress over max.
		for (int i = 0; i < sliders.getChildCount(); i++) {
			View row = sliders.getChildAt(i);
			SeekBar slider = (SeekBar) row.findViewById(R.id.slider_seekbar);
			shows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.slider_label)).getText())
					.append(' ').append(slider.getProgress()).append('/').append(slider.getMax());
		}
		return shows.toString();
	}

	@Test
	public void run() throws Throwable {
		// One application context serves both the hooked system classes and the settings app.
		Context system = RuntimeEnvironment.getApplication();
		android.view.VolumePanel systemPanel = boot(system);

		// FLAG_SHOW_UI is the flag the module's panel needs before it shows itself.
		call(systemPanel, "onShowVolumeChanged", AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI);
		// mPanel is read by reflection, and its visibility tells whether the system's own panel
		// appeared alongside the module's.
		View panel = (View) XposedHelpers.getObjectField(systemPanel, "mPanel");
		System.out.println("Volume change on the media stream:");
		System.out.println("  system panel: " + (panel.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("  module panel: " + moduleShows());

		// Flags of 0 on the ring stream trigger the key beep, and the count of tones played shows
		// whether it was muted.
		call(systemPanel, "onPlaySound", AudioManager.STREAM_RING, 0);
		System.out.println("Key beep: " + ShadowToneGenerator.getPlayedTones().size() + " tone(s) played");

		// The launcher entry of the app's own package is resolved. If it has no launcher activity,
		// entry is null and the next line throws.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(system.getPackageName());
		ResolveInfo entry = system.getPackageManager().resolveActivity(launcher, 0);
		// setup() takes the activity through create, start and resume, so the preference screen
		// exists before it is printed.
		Activity settings = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("Settings (" + entry.activityInfo.name + "):");
		print(((PreferenceActivity) settings).getPreferenceScreen(), "  ");
	}

	/**
	 * Walks the tree depth first, adding two spaces of indent per nesting level. A summary is
	 * appended only when it is non-null.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? ": " + pref.getSummary() : ""));
			if (pref instanceof PreferenceGroup) print((PreferenceGroup) pref, indent + "  ");
		}
	}
}
