/*
 * Hooks the module into Xposed. At zygote start it records the module's APK path, opens the
 * module's preferences for reading from other processes, logs device details and hands the
 * preferences to ModVolumePanel. When the system framework package "android" loads, it passes the
 * same preferences and that package's class loader to ModVolumePanel.init. When the framework's
 * resources are set up, it builds modRes from the recorded path, so initZygote must run before
 * handleInitPackageResources.
 */
package com.zaltevel.statusbarvolume;

import android.content.res.XModuleResources;
import android.os.Build;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class XposedInit implements IXposedHookZygoteInit,
		IXposedHookInitPackageResources, IXposedHookLoadPackage {

	/**
	 * Static so the zygote hook and the later package callbacks share one instance; it stays null
	 * until initZygote has run.
	 */
	private static XSharedPreferences prefs;

	public static final String PACKAGE_NAME = XposedInit.class.getPackage()
			.getName();
	public static final String APP_PACKAGE_NAME = SettingsActivity.class
			.getPackage().getName();
	public static String MODULE_PATH = null;
	public static XModuleResources modRes = null;

	// called at Xposed-startup
	@Override
	public void initZygote(StartupParam startupParam) throws Throwable {

		MODULE_PATH = startupParam.modulePath;

		prefs = new XSharedPreferences(PACKAGE_NAME);
		prefs.makeWorldReadable();

		XposedBridge.log("initZygote");
		XposedBridge.log("Hardware: " + Build.HARDWARE);
		XposedBridge.log("Product: " + Build.PRODUCT);
		XposedBridge.log("Manufacturer: " + Build.MANUFACTURER);
		XposedBridge.log("Brand: " + Build.BRAND);
		XposedBridge.log("Model: " + Build.MODEL);
		XposedBridge.log("SDK-Level: " + android.os.Build.VERSION.SDK_INT);

		ModVolumePanel.initZygote(prefs);
	}

	@Override
	public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		// Only the framework package is hooked; every other app load is ignored.
		if (lpparam.packageName.equals("android")) {
			ModVolumePanel.init(prefs, lpparam.classLoader);
		}
	}

	@Override
	public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam)
			throws Throwable {
		if (resparam.packageName.equals("android")) {
			// Relies on MODULE_PATH having been set in initZygote.
			modRes = XModuleResources.createInstance(MODULE_PATH,
					resparam.res);
		}
	}
}
