/*
 * Thin wrappers around the support library for checking and requesting a single permission. Main
 * uses permissionGranted to build its list of missing permissions.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtilities {
	public static boolean permissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The answer reaches the activity's onRequestPermissionsResult with the given request code.
	 */
	public static void requestPermission(Activity activity, String permission, int request_code) {
		ActivityCompat.requestPermissions(activity, new String[] { permission }, request_code);
	}
}
