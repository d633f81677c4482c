package com.briravex.utilities;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtilities {
	/**
	 * The status bar takes a colour only from Lollipop on; below that nothing changes.
	 */
	public static void setColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(color);
		}
	}
}
