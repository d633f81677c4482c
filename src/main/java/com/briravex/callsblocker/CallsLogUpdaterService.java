/*
 * Runs as a queued background service that records one rejected call. It adjusts the device call
 * log, stores the call in the app's own database and may post a notification with the running
 * count. An update request first waits 4 seconds, then matches or creates a device log entry and
 * takes the time from it. That time is then used to store the call, unless the same number was
 * stored within the last 2 seconds. A persisted counter, reset when the user dismisses the
 * notification, supplies the count. On Android O and later, the service runs in the foreground
 * while alive.
 */
package com.briravex.callsblocker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;

import com.briravex.utilities.LogUtilities;

public class CallsLogUpdaterService extends IntentService {
    public static final String ACTION_CALLS_LOG_UPDATED = CallsLogUpdaterService.class.getName() + ".CALLS_LOG_UPDATED";
    /**
     * Sent back by the notification's delete intent when the user dismisses it, so the
     * rejected-calls counter can be reset.
     */
    private static final String ACTION_RECENTLY_REJECTED_CALLS_NOTIFICATION_REMOVED = CallsLogUpdaterService.class.getName() + ".RECENTLY_REJECTED_CALLS_NOTIFICATION_REMOVED";
    
	/**
	 * Number and time of the last stored call are kept in preferences, so duplicate detection
	 * works across service restarts.
	 */
	private static final String LAST_UPDATE_LOG_NUMBER_KEY = "last-update-log-number";
	private static final String LAST_UPDATE_LOG_TIME_KEY = "last-update-log-time";
	private static final int SERVICE_NOTIFICATION_ID = 1001;
	private static final int NOTIFICATION_ID = 1002;
	private static final long MIN_DELAY_BEFORE_UPDATE_LOG = 4000;
	/**
	 * Half-width of the time window used to match device log entries: a call at 10,000 ms matches
	 * entries from 8,000 to 12,000 ms.
	 */
	private static final long MIN_INTERVAL_BETWEEN_CONSEQUTIVE_CALLS = 2000;
	private static final long SECURITY_INTERVAL_FOR_CREATED_CALLS = 2000;
	public static final String ACTION_UPDATE_LOG = CallsLogUpdaterService.class.getName() + ".UPDATE_LOG";
    public static final String EXTRA_START_TIME = "start-time";
	public static final String EXTRA_NUMBER = "number";
	public static final String EXTRA_REJECTED_CALLS_COUNT = "count";
    
    public CallsLogUpdaterService(String name) { super(name); }
    public CallsLogUpdaterService() { super(CallsLogUpdaterService.class.getName()); }
    
    public void onCreate() {
    	super.onCreate();
    	// From Android O, a service started in the background must go to the foreground, so a
    	// minimal, low-priority notification is shown.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(SERVICE_NOTIFICATION_ID, getNotification());
    }
    
    private Notification getNotification() {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "calls-log-updater");
        notification.setDefaults(0);
        notification.setSmallIcon(R.drawable.ic_statusbar_notification);
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(getString(R.string.calls_log_updater_service));
        notification.setPriority(NotificationCompat.PRIORITY_MIN);
        notification.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
    	return notification.build();
    }
    
    /**
     * Finds device log entries that look like this call: the same number, type missed, incoming or
     * rejected, and within 2 seconds of the start time. If any exist, the first returned row's
     * time is adopted, and the rows are deleted when the removal preference is on. If none exist,
     * an incoming entry with zero duration is created. Returns the adopted or the original time.
     */
    private long updateDeviceLog(String number, long start_time) {
    	try {
    		String selection;
    		String[] selection_args;
    		if ((number != null) && (number.isEmpty() == false)) {
	    		selection = String.format("%s=? AND (%s=? OR %s=? OR %s=?) AND %s>=? AND %s<=?", CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.TYPE, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DATE);
	    		selection_args = new String[] {
	    			number, Integer.toString(CallLog.Calls.MISSED_TYPE), Integer.toString(CallLog.Calls.INCOMING_TYPE), Integer.toString(CallLog.Calls.REJECTED_TYPE),
	    			Long.toString(start_time-MIN_INTERVAL_BETWEEN_CONSEQUTIVE_CALLS),
	    			Long.toString(start_time+MIN_INTERVAL_BETWEEN_CONSEQUTIVE_CALLS)
	    		};
    		} else {
	    		// For a hidden number, the query matches entries with a null or empty number
	    		// instead of an exact one.
	    		selection = String.format("(%s IS NULL OR %s=?) AND (%s=? OR %s=? OR %s=?) AND %s>=? AND %s<=?", CallLog.Calls.NUMBER, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.TYPE, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DATE);
	    		selection_args = new String[] {
	    			"", Integer.toString(CallLog.Calls.MISSED_TYPE), Integer.toString(CallLog.Calls.INCOMING_TYPE), Integer.toString(CallLog.Calls.REJECTED_TYPE),
	    			Long.toString(start_time-MIN_INTERVAL_BETWEEN_CONSEQUTIVE_CALLS),
	    			Long.toString(start_time+MIN_INTERVAL_BETWEEN_CONSEQUTIVE_CALLS)
	    		};
    		}
			Cursor cursor = DeviceCallsLogDatabaseDriver.get(this, new String [] { BaseColumns._ID, CallLog.Calls.DATE }, selection, selection_args, null);
			if (cursor != null) {
	    		try {
	    			if (cursor.getCount() != 0) {
	    				cursor.moveToFirst();
	    				// Later steps then use the time the system recorded, so both logs agree.
	    				start_time = cursor.getLong(1);
	    				if (ApplicationPreferences.getBoolean(ApplicationPreferences.REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_KEY, ApplicationPreferences.REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_DEFAULT)) {
	    					// Every matching row is deleted, not only the first.
	    					while (cursor.isAfterLast() == false) {
	    						DeviceCallsLogDatabaseDriver.delete(this, cursor.getLong(0));
	    						cursor.moveToNext();
	    					}
	    				}
	    			} else DeviceCallsLogDatabaseDriver.create(this, number, CallLog.Calls.INCOMING_TYPE, start_time, 0);
	    		} catch (Exception e) { LogUtilities.show(this, e); } finally { cursor.close(); }
			} else if (ApplicationPreferences.getBoolean(ApplicationPreferences.REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_KEY, ApplicationPreferences.REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_DEFAULT) == false) {
				DeviceCallsLogDatabaseDriver.create(this, number, CallLog.Calls.INCOMING_TYPE, start_time, 0);
			}
			} catch (Exception e) { LogUtilities.show(this, e); }
    	return start_time;
    }
    
    /**
     * Writes the new number and time before comparing, so each call becomes the reference for the
     * next, even a skipped one. A number equal to the last one is skipped only within 2 seconds:
     * the last call at 10,000 ms skips a repeat at 11,500 ms but stores one at 12,000 ms.
     */
    private boolean needsToBeStored(String number, long time) {
    	String last_number = ApplicationPreferences.getString(LAST_UPDATE_LOG_NUMBER_KEY, "");
    	long last_time = ApplicationPreferences.getLong(LAST_UPDATE_LOG_TIME_KEY, 0);
    	ApplicationPreferences.putString(LAST_UPDATE_LOG_NUMBER_KEY, (number != null)?number:"");
    	ApplicationPreferences.putLong(LAST_UPDATE_LOG_TIME_KEY, time);
    	return (last_number.equals(number) == false) || ((last_time + SECURITY_INTERVAL_FOR_CREATED_CALLS) <= time);
    }
    
    /**
     * Stores the call, bumps the persisted counter and broadcasts the new total. Returns that
     * total, or 0 when the call was skipped or storing failed.
     */
    private int updateAppLog(String number, long time) {
    	try {
	        if (needsToBeStored(number, time)) {
	        	ApplicationDatabaseDriver application_driver_database = new ApplicationDatabaseDriver(this);
	        	ApplicationDatabaseDriver.Database database = application_driver_database.open(true);
	        	if (database != null) {
	        		try {
	        			application_driver_database.Calls.add(database, number, time);
	        			// The counter starts at 1 after a reset, since a missing key reads as 0.
	        			int count = ApplicationPreferences.getInteger(ApplicationPreferences.BLOCKED_CALLS_COUNT_KEY, 0) + 1;
	        			ApplicationPreferences.putInteger(ApplicationPreferences.BLOCKED_CALLS_COUNT_KEY, count);
	        			sendBroadcast(new Intent(ACTION_CALLS_LOG_UPDATED).putExtra(EXTRA_REJECTED_CALLS_COUNT, count));
				        return count;
	        		} catch (Exception e) { LogUtilities.show(this, e); } finally { database.close(); }
				}
	        }
    	} catch (Exception e) { LogUtilities.show(this, e); }
    	// Reached when needsToBeStored refused the call, the database did not open or the add
    	// threw.
    	return 0;
    }
    
    private void showBlockCallNotification(int count) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "blocked-call");
        notification.setDefaults(0);
        notification.setSmallIcon(R.drawable.ic_statusbar_notification_call_rejected);
        notification.setAutoCancel(true);
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(getResources().getQuantityString(R.plurals.rejected_calls_count, count, count));
        notification.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_FIRST_TAB_INDEX, MainActivity.BLOCKED_CALLS_LIST), PendingIntent.FLAG_UPDATE_CURRENT));
        // Uses a request code one above the content intent's, so the two pending intents do not
        // replace each other.
        notification.setDeleteIntent(PendingIntent.getService(this, NOTIFICATION_ID+1, new Intent(this, CallsLogUpdaterService.class).setAction(ACTION_RECENTLY_REJECTED_CALLS_NOTIFICATION_REMOVED), PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification.build());
    }
    
    private void updateLog(Intent intent) {
    	// Waiting before the device log query lets an entry written by the system in the meantime
    	// be matched instead of duplicated.
    	SystemClock.sleep(MIN_DELAY_BEFORE_UPDATE_LOG);
        // Without a start time extra, the time the request is handled is used.
        long time = updateDeviceLog(intent.getStringExtra(EXTRA_NUMBER), intent.getLongExtra(EXTRA_START_TIME, System.currentTimeMillis()));
        int count = updateAppLog(intent.getStringExtra(EXTRA_NUMBER), time);
        // A count of 0 means nothing was stored, so the notification keeps the last real count.
        if ((count > 0) && ApplicationPreferences.getBoolean(ApplicationPreferences.NOTIFY_BLOCKED_CALLS_KEY, ApplicationPreferences.NOTIFY_BLOCKED_CALLS_DEFAULT)) showBlockCallNotification(count);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received request identified by '%s'", action));
		if (ACTION_UPDATE_LOG.equals(action)) {
			long time = System.currentTimeMillis();
			updateLog(intent);
			// A backup run follows each update request, whether or not anything was stored.
			BackupAppDataService.run(this);
           	LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - time));
		} else if (ACTION_RECENTLY_REJECTED_CALLS_NOTIFICATION_REMOVED.equals(action)) {
			// Dismissing the notification drops the counter, so the next rejected call shows a
			// count of 1.
			ApplicationPreferences.removeKey(ApplicationPreferences.BLOCKED_CALLS_COUNT_KEY);
		}
	}
	
	/**
	 * Cancels only the rejected-calls notification; the foreground service notification uses a
	 * different id.
	 */
	public static void hideNotification(Context context) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
