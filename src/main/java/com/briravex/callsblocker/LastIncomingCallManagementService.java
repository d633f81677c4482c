/*
 * Handles events for the last incoming call as an IntentService: callers start it through the
 * static onIncomingCallFinished, and onHandleIntent dispatches each intent by action on the
 * service's worker thread. The service posts a notification asking whether to block a finished
 * call's number only when black-list mode is selected and the number is not marked known, not
 * matched by any block rule and not in the device contacts. The notification's two actions send
 * intents back to this same service. Each one cancels the notification, then either stores the
 * number as known or adds it as an exact block rule, backs up app data and broadcasts
 * ACTION_ON_NUMBER_BLOCKED.
 */
package com.briravex.callsblocker;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.NotificationCompat;

import com.briravex.utilities.LogUtilities;

public class LastIncomingCallManagementService extends IntentService {
	/**
	 * A single fixed id means a new prompt replaces any earlier one, and both response actions can
	 * cancel it.
	 */
	private static final int NOTIFICATION_ID = 301;
	
    /**
     * Action strings are prefixed with the class name; the first three are private to this class,
     * while ACTION_ON_NUMBER_BLOCKED is public for receivers of the broadcast.
     */
    private static final String ACTION_ON_INCOMING_CALL_FINISHED = LastIncomingCallManagementService.class.getName() + ".ON_INCOMING_CALL_FINISHED";
    private static final String ACTION_SET_KNOWN_NUMBER = LastIncomingCallManagementService.class.getName() + ".SET_KNOWN_NUMBER";
    private static final String ACTION_BLOCK_NUMBER = LastIncomingCallManagementService.class.getName() + ".BLOCK_NUMBER";
    
    public static final String ACTION_ON_NUMBER_BLOCKED = LastIncomingCallManagementService.class.getName() + ".ON_NUMBER_BLOCKED";
    
    public LastIncomingCallManagementService(String name) {
		super(name);
	}

	/**
	 * The system creates services through a public no-argument constructor; this one passes the
	 * class name as the worker thread name that IntentService requires.
	 */
	public LastIncomingCallManagementService() {
		this(LastIncomingCallManagementService.class.getName());
	}
    
    /**
     * Numbers the user answered No to, which onIncomingCallFinished then skips so they are not
     * prompted about again.
     */
    private static class KnownNumbers {
		public static boolean isKnown (Context context, String number) {
			boolean known = false;
			// Prefers the database already opened by ResidentService and otherwise opens one
			// itself with open(false); if both give null the number counts as not known.
			ApplicationDatabaseDriver.Database database = ResidentService.getReadableDatabase();
			if (database == null) database = new ApplicationDatabaseDriver(context).open(false);
			if ((database != null) && (database.getOwner().KnownNumbers.exists(database, number))) known = true;
			// Closes only a connection opened here, leaving ResidentService's shared one open.
			if ((database != null) && (database != ResidentService.getReadableDatabase())) database.close();
			return known;
		}
	
		public static void setIsKnown (Context context, String number) {
			// Opens its own connection with open(true) on every call and closes it after the add;
			// a null open means the number is simply not recorded.
			ApplicationDatabaseDriver.Database database = new ApplicationDatabaseDriver(context).open(true);
			if (database != null) { database.getOwner().KnownNumbers.add(database, number); database.close(); }
		}
    }

    /**
     * Returns true when a block rule of one of the four match types matches the number; rules of
     * any other type cannot match this clause.
     */
    private boolean isBlockedNumber (String number) {
    	boolean blocked = false;
    	ApplicationDatabaseDriver.Database database = ResidentService.getReadableDatabase();
    	if (database == null) database = new ApplicationDatabaseDriver(this).open(false);
    	if (database != null) {
    		// Matches whole numbers (11), contained (14), starts with (12) and ends with (13) entries
    		String whereClause = String.format("(%s=? AND %s=?) OR (%s=? AND ? LIKE '%%' || %s || '%%') OR (%s=? AND ? LIKE %s || '%%') OR (%s=? AND ? LIKE '%%' || %s)", ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE, ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE, ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE, ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE);
    		// Arguments come in the same type-then-number pairs as the placeholders. For 5551234,
    		// a start rule 555 matches because '5551234' LIKE '555%', and a contained rule 512
    		// matches because '5551234' LIKE '%512%'.
    		String[] whereArguments = new String[] { Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT), number, Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL), number, Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_START), number, Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_END), number };
			blocked = database.getOwner().Numbers.exists(database, whereClause, whereArguments);
			// As in KnownNumbers.isKnown, only a connection opened here is closed.
			if (database != ResidentService.getReadableDatabase()) database.close();
		}
    	return blocked;
	}
    
    private boolean isNumberFromContact (String number) {
		// Any identifier other than ID_ERROR counts as a contact match.
		return (DeviceContactsDatabaseDriver.getContactIdentifier(this, number) != DeviceContactsDatabaseDriver.ID_ERROR);
	}

	private void onIncomingCallFinished (String number) {
		// The nested checks stop at the first one that fails, so the contacts lookup runs only for
		// unknown, unblocked numbers in black-list mode.
		if (! KnownNumbers.isKnown(this, number)) {
			if (ApplicationPreferences.BLACK_LIST.equals(ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT))) {
				if (! isBlockedNumber(number)) {
					if (! isNumberFromContact(number)) {
						NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "new-number");
						// No default sound, vibration or lights, and the notification goes away
						// once tapped.
						builder.setDefaults(0);
						builder.setSmallIcon(R.drawable.ic_statusbar_notification_new_number);
						builder.setAutoCancel(true);
						builder.setContentTitle(getString(R.string.app_name));
						builder.setContentText(getString(R.string.block_calls_from_number, number));
						// Yes and No each start this service with the number attached;
						// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending
						// intent, so the latest number is carried.
						builder.addAction(0, getString(R.string.yes_button), PendingIntent.getService(this, 302, new Intent(this, LastIncomingCallManagementService.class).setAction(ACTION_BLOCK_NUMBER).putExtra(Intent.EXTRA_PHONE_NUMBER, number), PendingIntent.FLAG_UPDATE_CURRENT));
						builder.addAction(0, getString(R.string.no_button), PendingIntent.getService(this, 303, new Intent(this, LastIncomingCallManagementService.class).setAction(ACTION_SET_KNOWN_NUMBER).putExtra(Intent.EXTRA_PHONE_NUMBER, number), PendingIntent.FLAG_UPDATE_CURRENT));
	    				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    				notificationManager.notify(NOTIFICATION_ID, builder.build());
					}
				}
			}
		}
	}

	private void setKnownNumber (String number) {
		KnownNumbers.setIsKnown(this, number);
	}

	private void blockNumber (String number) {
		// The list mode is read again when the user answers, so a Yes tapped after switching away
		// from black-list mode adds nothing.
		if (ApplicationPreferences.BLACK_LIST.equals(ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT))) {
			try {
				ApplicationDatabaseDriver databaseDriver = new ApplicationDatabaseDriver(getBaseContext());
				ApplicationDatabaseDriver.Database database = databaseDriver.open(true);
				if (database != null) {
					try {
						// A number already stored as an exact rule, or an add returning a negative
						// id, skips the follow-up steps; only a newly added row triggers cancel,
						// backup and broadcast.
						if ((! databaseDriver.Numbers.exists(database, number, ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT)) && (databaseDriver.Numbers.add(database, number, ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT, null) >= 0L)) {
		    				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    				notificationManager.cancel(NOTIFICATION_ID);
							BackupAppDataService.run(this);
							sendBroadcast(new Intent(ACTION_ON_NUMBER_BLOCKED));
						}
					} finally {
						// Closed in finally so the connection is released even if the add, backup
						// or broadcast throws; the outer catch then logs the exception.
						database.close();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		}
	}
	
	@Override
	protected void onHandleIntent (Intent intent) {
		// Null intents and intents without an action are ignored; unknown actions are logged and
		// then dropped.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				LogUtilities.show(this, String.format("Received event '%s'", action));
				if (ACTION_ON_INCOMING_CALL_FINISHED.equals(action)) {
					onIncomingCallFinished(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				} else if (ACTION_SET_KNOWN_NUMBER.equals(action)) {
    				// Both answers remove the prompt before doing the database work, so it
    				// disappears even if that work fails.
    				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    				notificationManager.cancel(NOTIFICATION_ID);
					setKnownNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				} else if (ACTION_BLOCK_NUMBER.equals(action)) {
    				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    				notificationManager.cancel(NOTIFICATION_ID);
					blockNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				}
			}
		}
	}
	
	/**
	 * Entry point for callers: the lookups and notification then run on the service's worker
	 * thread instead of the caller's.
	 */
	public static void onIncomingCallFinished (Context context, String number) {
		context.startService(new Intent(context, LastIncomingCallManagementService.class).setAction(ACTION_ON_INCOMING_CALL_FINISHED).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}
}
