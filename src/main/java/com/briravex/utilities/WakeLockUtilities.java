/*
 * Builds a wake lock of the given level and tag from the power service and acquires it at once;
 * the caller keeps it and passes it to release.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	public static PowerManager.WakeLock acquire(Context context, int level, String tag) {
		PowerManager.WakeLock wake_lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(level, tag);
		wake_lock.acquire();
		return wake_lock;
	}

	public static void release(PowerManager.WakeLock wake_lock) {
		wake_lock.release();
	}
}
