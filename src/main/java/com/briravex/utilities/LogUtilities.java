package com.briravex.utilities;

import android.util.Log;

/**
 * Writes to the Android log under the caller's class name; the caller may pass itself or its
 * class.
 */
public class LogUtilities {
	private static String getTag(Object caller) {
		return ((caller instanceof Class) ? (Class<?>) caller : caller.getClass()).getName();
	}

	public static void show(Object caller, String message) {
		Log.d(getTag(caller), message);
	}

	public static void show(Object caller, Exception exception) {
		Log.e(getTag(caller), exception.toString(), exception);
	}
}
