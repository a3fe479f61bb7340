package de.robv.android.xposed.callbacks;

/**
 * Stand-in of the Xposed framework's XC_LoadPackage: what the host hands over for a loaded package.
 */
public final class XC_LoadPackage {
	private XC_LoadPackage() {
	}

	public static class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
