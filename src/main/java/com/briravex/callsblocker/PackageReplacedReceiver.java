/*
 * Handles the app's own package being replaced by re-applying the resident service's run state and
 * notifying the backup service of the update; any other broadcast is only logged.
 */
package com.briravex.callsblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
    		ResidentService.setRunState(context);
    		BackupAppDataService.onPackageUpdated(context);
        }
	}
}
