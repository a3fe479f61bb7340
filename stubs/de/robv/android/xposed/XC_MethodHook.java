package de.robv.android.xposed;

/**
 * Stand-in of the Xposed framework's method hook: XposedBridge runs beforeHookedMethod, then the
 * original unless a result was set, then afterHookedMethod.
 */
public abstract class XC_MethodHook {
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	/**
	 * Unlike Xposed's MethodHookParam, this one has no method field, no getResult and no
	 * setThrowable.
	 */
	public static class MethodHookParam {
		public Object thisObject;
		public Object[] args;
		Object result;
		boolean returnEarly;

		/** Sets the result; in a before-hook this skips the original. */
		public void setResult(Object result) {
			this.result = result;
			returnEarly = true;
		}
	}
}
