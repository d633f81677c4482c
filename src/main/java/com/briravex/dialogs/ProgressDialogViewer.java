package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import com.briravex.callsblocker.R;

import java.util.HashMap;
import java.util.Map;

/**
 * One indeterminate progress dialog per activity, shown while a list loads or a bulk task runs.
 */
public class ProgressDialogViewer {
	private static final Map<Activity, ProgressDialog> iDialogs = new HashMap<Activity, ProgressDialog>();

	public static void show(Activity activity) { show(activity, R.string.working); }

	/**
	 * A second call for the same activity only changes the message of the dialog already shown.
	 */
	public static void show(Activity activity, int message_id) {
		ProgressDialog dialog = iDialogs.get(activity);
		if (dialog == null) {
			dialog = new ProgressDialog(activity, (Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
			if (Build.VERSION.SDK_INT < 21) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			iDialogs.put(activity, dialog);
		}
		dialog.setMessage(activity.getString(message_id));
		dialog.show();
	}

	// Does nothing when no dialog is shown for the activity.
	public static void hide(Activity activity) {
		ProgressDialog dialog = iDialogs.remove(activity);
		if (dialog != null) dialog.dismiss();
	}
}
