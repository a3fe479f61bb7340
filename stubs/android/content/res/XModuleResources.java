package android.content.res;

/**
 * Stand-in of the Xposed framework's XModuleResources: the module's resources within a hooked
 * package. It reads through the hooked package's assets and does not open the module's path;
 * nothing in the module reads it yet.
 */
public class XModuleResources extends Resources {
	private XModuleResources(Resources res) {
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
	}

	public static XModuleResources createInstance(String path, XResources origRes) {
		return new XModuleResources(origRes);
	}
}
