/*
 * A service that runs one automatic backup to the LocalBackup file when the setting is on and the
 * app data has changed, then schedules its next run through an EnhancedAlarmsReceiver alarm and
 * stops itself. onCreate cancels any pending alarm, enters the foreground on Android O and later,
 * and decides what to do. The next run is set 12 hours after the last recorded backup, or 15
 * minutes from now when that time has passed. The static hooks for boot, package updates and
 * settings changes only reschedule, and run starts the service.
 */
package com.briravex.callsblocker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.List;

public class BackupAppDataService extends Service {
	public static final String ACTION_BACKUP_APP_DATA = BackupAppDataService.class.getName() + ".BACKUP_APP_DATA";
	/**
	 * 15 * 60 * 1000 = 900,000 ms and 12 * 60 * 60 * 1000 = 43,200,000 ms; both fit in int before
	 * they are widened.
	 */
	private static final long AUTOMATIC_APP_DATA_BACKUP_MIN_DELAY = 15 * 60 * 1000;
	private static final long AUTOMATIC_APP_DATA_BACKUP_INTERVAL = 12 * 60 * 60 * 1000;

	private static final int NOTIFICATION_ID = 201;

	/**
	 * The target file is fixed when the task is built. onPostExecute runs after the task ends,
	 * whatever its result, and reschedules and then stops the service.
	 */
	private class BackupAppDataTask extends BackupAppDataAsyncTask {
		BackupAppDataTask() {
			super(BackupAppDataService.this.getBaseContext(), ApplicationPreferences.LocalBackup.getEligible(), BACKUP_DATA);
		}

		@Override
		protected void onPostExecute(Boolean pResult) {
			super.onPostExecute(pResult);
			setNextExecutionTime(getBaseContext());
			stopSelf();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On O and later the service is started with startForegroundService, so it must call
		// startForeground soon after it starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
		LogUtilities.show(this, "Class created");

		// The pending alarm is cancelled while this run is decided; every path that keeps
		// automatic backup enabled schedules it again.
		EnhancedAlarmsReceiver.cancel(this, ACTION_BACKUP_APP_DATA);
		doProcess();
	}

	@Override
	public IBinder onBind(Intent pIntent) {
		return (null);
	}

	/**
	 * True when there is no backup file yet; otherwise true only if some source file was changed
	 * after it. For example, a database changed after the archive was written gives true.
	 */
	private boolean needsToBeExecuted() {
		boolean result = true;

		File last_backup_file = ApplicationPreferences.LocalBackup.getLastBackup();
		if (last_backup_file != null) {
			List<File> backup_files = BackupAppDataAsyncTask.getFiles(this);
			long last_backup_file_time = last_backup_file.lastModified();
			result = false;
			for (File backup_file : backup_files)
				if (backup_file.lastModified() > last_backup_file_time) {
					result = true;
					break;
				}
		}
		return (result);
	}

	private void doProcess() {
		if (ApplicationPreferences.getBoolean(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY, ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_DEFAULT)) {
			LogUtilities.show(BackupAppDataService.this, "Automatic app data backup is enabled");
			if (needsToBeExecuted()) {
				LogUtilities.show(BackupAppDataService.this, "Automatic app data backup needs to be executed");
				AsyncTaskUtilities.execute(new BackupAppDataTask());
			} else {
				LogUtilities.show(BackupAppDataService.this, "Automatic app data backup don't needs to be executed");
				setNextExecutionTime(BackupAppDataService.this);
				stopSelf();
			}
		} else {
			LogUtilities.show(BackupAppDataService.this, "Automatic app data backup is disabled");
			// With automatic backup off, nothing is rescheduled, so no alarm is left after the
			// cancel in onCreate.
			stopSelf();
		}
	}

	private static void setNextExecutionTime(Context pContext) {
		EnhancedAlarmsReceiver.cancel(pContext, ACTION_BACKUP_APP_DATA);
		if (ApplicationPreferences.getBoolean(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY, ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_DEFAULT)) {
			long currentTime = System.currentTimeMillis();
			long lastApplicationDataBackupTime = ApplicationPreferences.getLong(ApplicationPreferences.LAST_APP_DATA_BACKUP_TIME_KEY, 0);
			// With the last backup 10 hours ago, 12 h is not below 10 h, so the delay is 2 h. With
			// the last backup 20 hours ago, or none (stored 0), the delay is 15 minutes.
			if (AUTOMATIC_APP_DATA_BACKUP_INTERVAL < currentTime - lastApplicationDataBackupTime)
				EnhancedAlarmsReceiver.schedule(pContext, ACTION_BACKUP_APP_DATA, null,
						AUTOMATIC_APP_DATA_BACKUP_MIN_DELAY);
			else EnhancedAlarmsReceiver.schedule(pContext, ACTION_BACKUP_APP_DATA, null,
					AUTOMATIC_APP_DATA_BACKUP_INTERVAL - (currentTime - lastApplicationDataBackupTime));
		}
	}

	private Notification getNotification() {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "backup-app-data");
		notification.setDefaults(0);
		notification.setSmallIcon(R.drawable.ic_statusbar_notification);
		notification.setContentTitle(getString(R.string.app_name));
		notification.setContentText(getString(R.string.backup_app_data_service));
		notification.setPriority(NotificationCompat.PRIORITY_MIN);
		// Tapping the notification opens MainActivity.
		notification.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		return notification.build();
	}
	
	public static void onBootCompleted(Context pContext) {
		setNextExecutionTime(pContext);
	}
	
	public static void onPackageUpdated(Context pContext) {
		setNextExecutionTime(pContext);
	}
	
	public static void onSettingsChanged(Context pContext) {
		setNextExecutionTime(pContext);
	}
	
	public static void run(Context pContext) {
		Intent intent = new Intent(pContext, BackupAppDataService.class);
		// Before O a plain start is enough; from O on startForegroundService is used, which
		// matches the startForeground call in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) pContext.startService(intent);
		else pContext.startForegroundService(intent);
	}
}
