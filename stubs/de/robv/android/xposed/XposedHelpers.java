package de.robv.android.xposed;

import java.lang.reflect.Field;

/**
 * Stand-in of the Xposed framework's helpers: class lookup, hooking by name and field access, by
 * plain reflection.
 */
public final class XposedHelpers {
	private XposedHelpers() {
	}

	/** Finds a class; a null class loader means the system's, here the one that loaded this host. */
	public static Class<?> findClass(String className, ClassLoader classLoader) {
		try {
			return Class.forName(className, false,
					classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// Xposed throws its own ClassNotFoundError here instead.
			throw new NoClassDefFoundError(className);
		}
	}

	/** Hooks the declared method with the given parameter types; the callback comes last. */
	public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
		Class<?>[] parameterTypes = new Class<?>[parameterTypesAndCallback.length - 1];
		for (int i = 0; i < parameterTypes.length; i++) {
			// Only Class objects are taken, so a class name given as a String throws
			// ClassCastException. Xposed also accepts names, and it returns an Unhook.
			parameterTypes[i] = (Class<?>) parameterTypesAndCallback[i];
		}
		try {
			XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, parameterTypes),
					(XC_MethodHook) parameterTypesAndCallback[parameterTypes.length]);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
		}
	}

	public static Object getObjectField(Object obj, String fieldName) {
		try {
			return findField(obj.getClass(), fieldName).get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static boolean getBooleanField(Object obj, String fieldName) {
		try {
			return findField(obj.getClass(), fieldName).getBoolean(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static void setObjectField(Object obj, String fieldName, Object value) {
		try {
			findField(obj.getClass(), fieldName).set(obj, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	private static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
	}
}
