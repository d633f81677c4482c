/*
 * Keeps the app running as a started service and owns a database handle shared through a static
 * field. setRunState starts or stops it from the memory-resident preference. On API 26 and later
 * it always runs in the foreground, while earlier versions follow the prevent-kill preference,
 * watched through a preference listener. The notification shows the current list type and opens
 * MainActivity.
 */
package com.briravex.callsblocker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.briravex.utilities.LogUtilities;

public class ResidentService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int NOTIFICATION_ID = 101;
	/**
	 * Opened in onCreate and closed and cleared in onDestroy, so getReadableDatabase returns null
	 * while the service is not running.
	 */
	private static ApplicationDatabaseDriver.Database iDatabase = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Services started with startForegroundService must call startForeground promptly, so on
		// API 26 and later this happens first, regardless of preferences.
		if (Build.VERSION.SDK_INT >= 26) startForeground(NOTIFICATION_ID, getNotification());
		ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
		// Applies the prevent-kill setting at start by invoking the listener directly; it has
		// effect only below API 26.
		onSharedPreferenceChanged(ApplicationPreferences.getPreferences(), ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_KEY);
		if (iDatabase == null) iDatabase = new ApplicationDatabaseDriver(this).open(false);
		LogUtilities.show(this, "Service created");
	}

	@Override
	public void onDestroy() {
		ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if (iDatabase != null) {
			iDatabase.close();
			iDatabase = null;
		}
		stopForeground(true);
		LogUtilities.show(this, "Service destroyed");
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// On API 26 and later the foreground state set in onCreate is left alone, so preference
		// changes are ignored.
		if (Build.VERSION.SDK_INT < 26) {
			if (ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_KEY.equals(key)) {
				if (ApplicationPreferences.getBoolean(ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_KEY, ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_DEFAULT))
					startForeground(NOTIFICATION_ID, getNotification());
				else stopForeground(true);
			} else if (ApplicationPreferences.HIDE_APP_ICON_FROM_STATUSBAR_KEY.equals(key) && ApplicationPreferences.getBoolean(ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_KEY, ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_DEFAULT)) {
				// Restarts foreground so the notification is rebuilt with the new priority, only
				// while the service is in the foreground.
				stopForeground(true);
				startForeground(NOTIFICATION_ID, getNotification());
			}
		}
	}

	private Notification getNotification() {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "background-services");
		notification.setDefaults(0);
		notification.setSmallIcon(R.drawable.ic_statusbar_notification);
		notification.setContentTitle(getString(R.string.app_name));
		// Minimum priority on API 26 and later or when the hide-icon preference is on; default
		// priority otherwise.
		notification.setPriority(((Build.VERSION.SDK_INT >= 26) || (ApplicationPreferences.getBoolean(ApplicationPreferences.HIDE_APP_ICON_FROM_STATUSBAR_KEY, ApplicationPreferences.HIDE_APP_ICON_FROM_STATUSBAR_DEFAULT)) ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT));
		String list_type = ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT);
		// LIST_TYPE_DESCRIPTIONS is indexed in step with LIST_TYPE_VALUES; if no value matches,
		// the notification has no content text.
		for (int i=0;i<ApplicationPreferences.LIST_TYPE_VALUES.length;i++) {
			if (ApplicationPreferences.LIST_TYPE_VALUES[i].equals(list_type)) {
				notification.setContentText(ApplicationPreferences.LIST_TYPE_DESCRIPTIONS[i]);
				break;
			}
		}
		notification.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		return notification.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers use setRunState and getReadableDatabase instead.
		return null;
	}

	public static void setRunState (Context context) {
		Intent service = new Intent(context, ResidentService.class);
		if (ApplicationPreferences.getBoolean(ApplicationPreferences.MEMORY_RESIDENT_APP_KEY, ApplicationPreferences.MEMORY_RESIDENT_APP_DEFAULT)) {
			if (Build.VERSION.SDK_INT < 26) context.startService(service);
			else context.startForegroundService(service);
		} else context.stopService(service);
	}
	
	public static ApplicationDatabaseDriver.Database getReadableDatabase() {
		return iDatabase;
	}
}
