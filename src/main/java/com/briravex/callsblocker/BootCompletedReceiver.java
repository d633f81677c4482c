/*
 * On boot completion, sets the resident service's run state and notifies the backup service; any
 * other action is only logged.
 */
package com.briravex.callsblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			ResidentService.setRunState(context);
			BackupAppDataService.onBootCompleted(context);
		}
	}
}
