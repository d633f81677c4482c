/*
 * On each ringing broadcast, decides whether to end the incoming call from the selected list mode
 * and the app's number database. It ends the call through the handler suited to the device's
 * Android version, and for each call actually ended it starts the calls log updater. When the
 * phone goes idle, a call that rang but was not ended here is handed to the after-call service.
 * The decision reads the resident service's open database when one exists and otherwise opens its
 * own for the lookup.
 */
package com.briravex.callsblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.List;

public class PhoneCallStateChangedReceiver extends BroadcastReceiver {
	/**
	 * Static, as Android creates a new receiver for each broadcast. Until IDLE it holds the first
	 * number the ringing call came with (Android 9+ also sends each state once without it), or ""
	 * once this receiver ended the call.
	 */
	private static String iRingingNumber = null;

	/**
	 * The starting value is whether the mode is white list, and any matching entry flips it once.
	 * Under a black list a match turns false into true (end the call); under a white list a match
	 * turns true into false (let it ring). Any exception yields false, so the call is not ended.
	 */
	private boolean needsToBeEnded(Context context, String list_type, String number) {
		boolean result = false;
		try {
			ApplicationDatabaseDriver.Database database = ResidentService.getReadableDatabase();
			boolean database_opened = true;
			if (database == null) {
				database = new ApplicationDatabaseDriver(context).open(false);
				database_opened = false;
			}
			if (database != null) {
		        try {
		        	boolean end_call = ApplicationPreferences.WHITE_LIST.equals(list_type);
		        	// An empty number, which is how a null caller number arrives, is matched only
		        	// against the hidden-number entry.
		        	if (number.isEmpty()) {
		        		if (database.getOwner().Numbers.exists(database, String.format("%s=?", ApplicationDatabaseDriver.NUMBER_TYPE),
		        				new String[] { Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_HIDDEN_NUMBER) })) end_call =! end_call;
		        	} else {
		        		// One query covers four pattern types: exact equality, partial (stored
		        		// value anywhere in the number), start and end. For example, a stored
		        		// "555" of partial type matches "+15551234", but as a start type it
		        		// matches "5551234" and not "+15551234".
		        		if (database.getOwner().Numbers.exists(database, String.format("(%s=? AND %s=?) OR (%s=? AND ? LIKE '%%' || %s || '%%') OR (%s=? AND ? LIKE %s || '%%') OR (%s=? AND ? LIKE '%%' || %s)",
		        				ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE,
		        				ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE,
		        				ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE,
		        				ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE),
		        				new String[] { Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT), number,
		        						Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL), number,
		        						Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_START), number,
		        						Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_END), number })) end_call =! end_call;
		        		else {
		        			// Contacts are consulted only when no number pattern matched; a
		        			// negative id means the caller is not a contact, and that case checks
		        			// the unknown-number entry.
		        			long contact_id = DeviceContactsDatabaseDriver.getContactIdentifier(context, number);
		        			if (contact_id >= 0) {
		        				String immutable_contact_id =
		        					DeviceContactsDatabaseDriver.getContactImmutableIdByLocalId(context, contact_id);
		        				// Without an immutable id, only local-id references can match;
		        				// with one, a reference of either kind matches.
		        				if (immutable_contact_id == null && database.getOwner().Numbers.exists(database,
		        						String.format("%s=? AND %s=?", ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE),
		        						new String[] { Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID),  Long.toString(contact_id) })) {
		        					end_call =! end_call;
		        				}  else if (immutable_contact_id != null && database.getOwner().Numbers.exists(database,
		        						String.format("(%s=? AND %s=?) OR (%s=? AND %s=?)",
		        						ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE,
		        						ApplicationDatabaseDriver.NUMBER_TYPE, ApplicationDatabaseDriver.NUMBER_VALUE),
		        						new String[] { Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID),  Long.toString(contact_id),
		        								Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID), immutable_contact_id })) {
		        					end_call =! end_call;
		        				} else {
		        					List<String> groups = DeviceContactsDatabaseDriver.getContactGroups(context, contact_id);
		        					if (groups != null && !groups.isEmpty()) {
		        						// Prefixing the type makes the argument array [type,
		        						// group1, group2, ...], so size minus one gives the count
		        						// of IN placeholders. With two groups, the clause is
		        						// "type=? AND value IN (?,?)" with three arguments.
		        						groups.add(0, Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_GROUP_NAME));
		        						if (database.getOwner().Numbers.exists(database,
		        								String.format("%s=? AND %s IN (%s)", ApplicationDatabaseDriver.NUMBER_TYPE,
		        										ApplicationDatabaseDriver.NUMBER_VALUE, StringUtilities.makePlaceHolders(groups.size() - 1)),
		        								groups.toArray(new String[groups.size()])))
		        							end_call =! end_call;
		        					}
		        				}
		        			} else if (database.getOwner().Numbers.exists(database, String.format("%s=?", ApplicationDatabaseDriver.NUMBER_TYPE),
		        					new String[] { Integer.toString(ApplicationDatabaseDriver.NUMBER_TYPE_IS_UNKNOWN_NUMBER) })) end_call =! end_call;
		        		}		        		
		        	}
		        	result = end_call;
		        } catch(Exception e) {
		        	LogUtilities.show(this, e);		        	
		        } finally {
		        	// Closes only a database opened in this method; the resident service's
		        	// database is left open.
		        	if (!database_opened) database.close();
		        }
			}
		} catch(Exception e) {
			LogUtilities.show(this, e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Lollipop and later go through LollipopPhoneManager, API 16 to 20 through the reflection
	 * path, and older versions get false with the call left ringing.
	 */
	private boolean endCall(Context context) {
		boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	result = LollipopPhoneManager.endCall(context);
        else if (Build.VERSION.SDK_INT >= PreLollipopPhoneManager.SDK_MIN)
        	result = PreLollipopPhoneManager.endCall(context);
        return result;
	}
	
	private void startCallsLogUpdater(Context context, String number, long start_time) {
		Intent intent = new Intent(context, CallsLogUpdaterService.class);
		intent.setAction(CallsLogUpdaterService.ACTION_UPDATE_LOG);
		intent.putExtra(CallsLogUpdaterService.EXTRA_NUMBER, number);
		intent.putExtra(CallsLogUpdaterService.EXTRA_START_TIME, start_time);
		context.startService(intent);
	}
		
	public synchronized void onReceive(Context context, Intent intent) {
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
				long start_time = System.currentTimeMillis();
				String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				boolean reject = false, update_log = false;
				String list_type = ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT);
				// Block-all rejects without any database lookup, block-none never rejects, and
				// every other mode consults needsToBeEnded.
				if (ApplicationPreferences.BLOCK_ALL.equals(list_type)) reject = true;
				else if (!ApplicationPreferences.BLOCK_NONE.equals(list_type)) reject = needsToBeEnded(context, list_type, (number != null ? number : ""));			
				// The log is updated only when ending the call reported success.
				if (reject && endCall(context)) update_log = true;
				if (update_log) startCallsLogUpdater(context, (number != null ? number : ""), start_time);						
				// A call ended here stores "", so the idle broadcast does nothing. Otherwise the
				// first non-empty number is kept: for example, "123" stays even if a later ringing
				// broadcast arrives without a number.
				if (update_log) iRingingNumber = ""; else if (iRingingNumber == null && !TextUtils.isEmpty(number)) iRingingNumber = number;
				LogUtilities.show(this, String.format("Phone state changed event processed in %d ms", System.currentTimeMillis() - start_time));
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
				// A ringing call that was answered or missed, not ended here, gets the after-call check.
				if (!TextUtils.isEmpty(iRingingNumber)) LastIncomingCallManagementService.onIncomingCallFinished(context, iRingingNumber);
				// Cleared on idle so the next call starts over.
				iRingingNumber = null;
			}
		}
	}
}
