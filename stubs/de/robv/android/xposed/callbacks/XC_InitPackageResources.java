package de.robv.android.xposed.callbacks;

import android.content.res.XResources;

/**
 * Stand-in of the Xposed framework's XC_InitPackageResources: what the host hands over for a
 * package's resources.
 */
public final class XC_InitPackageResources {
	private XC_InitPackageResources() {
	}

	public static class InitPackageResourcesParam {
		public String packageName;
		public XResources res;
	}
}
