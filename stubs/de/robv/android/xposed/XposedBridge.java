package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Xposed framework's bridge, for running the module where no Xposed host is
 * installed. It keeps each hook; the host calls a hooked constructor or method through
 * invokeHooked, which runs the hooks around the original.
 */
public final class XposedBridge {
	private static final String TAG = "Xposed";
	private static final Map<Member, List<XC_MethodHook>> sHooks = new HashMap<Member, List<XC_MethodHook>>();

	private XposedBridge() {
	}

	public static void log(String text) {
		Log.i(TAG, text);
	}

	public static void log(Throwable t) {
		Log.e(TAG, Log.getStackTraceString(t));
	}

	/**
	 * Xposed's hookMethod is public, returns an Unhook and ignores a callback that was already
	 * added; this list keeps duplicates, so such a callback runs twice.
	 */
	static synchronized void hookMethod(Member hookMethod, XC_MethodHook callback) {
		List<XC_MethodHook> hooks = sHooks.get(hookMethod);
		if (hooks == null) {
			hooks = new ArrayList<XC_MethodHook>();
			sHooks.put(hookMethod, hooks);
		}
		hooks.add(callback);
	}

	public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
		for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
			hookMethod(constructor, callback);
		}
	}

	/**
	 * Calls a constructor (thisObject null) or a method as the hooked system does: the before-hooks,
	 * the original unless a hook set a result, then the after-hooks. Returns the new object or the
	 * result.
	 */
	public static Object invokeHooked(Member member, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> hooks;
		synchronized (XposedBridge.class) {
			hooks = sHooks.containsKey(member) ? new ArrayList<XC_MethodHook>(sHooks.get(member))
					: new ArrayList<XC_MethodHook>();
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.thisObject = thisObject;
		param.args = args;
		// Every before-hook runs, even after one has set a result. Xposed stops at that hook and
		// runs after-hooks only for the hooks that ran.
		for (XC_MethodHook hook : hooks) {
			hook.beforeHookedMethod(param);
		}
		if (!param.returnEarly) {
			((AccessibleObject) member).setAccessible(true);
			try {
				if (member instanceof Constructor) {
					param.thisObject = ((Constructor<?>) member).newInstance(args);
				} else {
					param.result = ((Method) member).invoke(thisObject, args);
				}
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		for (int i = hooks.size() - 1; i >= 0; i--) {
			hooks.get(i).afterHookedMethod(param);
		}
		return member instanceof Constructor ? param.thisObject : param.result;
	}
}
