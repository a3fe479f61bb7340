package android.content.res;

/**
 * Stand-in of the Xposed framework's XResources: a hooked package's resources, as the host hands
 * them to the module.
 */
public class XResources extends Resources {
	public XResources(Resources res) {
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
	}
}
