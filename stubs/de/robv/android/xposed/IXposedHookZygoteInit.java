package de.robv.android.xposed;

/**
 * Stand-in of the Xposed framework's zygote hook: the host calls initZygote once at boot.
 */
public interface IXposedHookZygoteInit {
	void initZygote(StartupParam startupParam) throws Throwable;

	/**
	 * Lacks Xposed's startsSystemServer field.
	 */
	class StartupParam {
		/** Path of the module's APK. */
		public String modulePath;
	}
}
