package de.robv.android.xposed;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in of the Xposed framework's XSharedPreferences: reads another package's default preferences
 * file when made and on each reload, as that package's app had stored it then.
 */
public final class XSharedPreferences {
	private final File mFile;
	private Map<String, ?> mMap;

	public XSharedPreferences(String packageName) {
		mFile = new File(dataDir(packageName), "shared_prefs/" + packageName + "_preferences.xml");
		reload();
	}

	/** The package's data folder; where the host runs inside an app, that app's package manager knows it. */
	private static File dataDir(String packageName) {
		Application app = ActivityThread.currentApplication();
		if (app != null) {
			try {
				return app.createPackageContext(packageName, 0).getDataDir();
			} catch (PackageManager.NameNotFoundException e) {
				XposedBridge.log(e);
			}
		}
		return new File(Environment.getDataDirectory(), "data/" + packageName);
	}

	public boolean makeWorldReadable() {
		return mFile.exists() && mFile.setReadable(true, false);
	}

	public void reload() {
		mMap = read();
	}

	/**
	 * A value of another type gives defValue here; Xposed casts the stored value to Boolean, so
	 * that case throws.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		Object value = mMap.get(key);
		return value instanceof Boolean ? (Boolean) value : defValue;
	}

	private Map<String, ?> read() {
		try {
			InputStream in = new FileInputStream(mFile);
			try {
				return XmlUtils.readMapXml(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}
}
