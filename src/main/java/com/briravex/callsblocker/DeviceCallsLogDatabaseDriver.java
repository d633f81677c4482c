/*
 * Reads, inserts and deletes rows of the device call log through the content resolver. The caller
 * describes a call by number, type, date and duration. `exists` turns that into a match query, and
 * `create` and the field-based `delete` call it first, so inserts don't add duplicates and deletes
 * only run when a match exists. Failures are caught and logged; the methods then return false, or
 * null from `get`, and no exception reaches the caller.
 */
package com.briravex.callsblocker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.briravex.utilities.LogUtilities;

public class DeviceCallsLogDatabaseDriver {
	public static final int REJECTED_CALL = 5;
	
	/**
	 * Counts call-log rows matching all four fields. It returns false when there is no match and
	 * also when the query fails, so callers cannot tell those two cases apart. For a missed call
	 * the duration is matched as 0 whatever is passed: a missed call with duration 12 is searched
	 * with duration 0, the same value `create` stores.
	 */
	private static boolean exists(Context context, String phoneNumber, int type, long date, long duration) {
		try {
			Cursor cursor = null;
			// A null or empty number matches rows whose number is NULL or equals the empty-string
			// argument, the form `create` writes for a null number.
			if (phoneNumber == null || phoneNumber.isEmpty())
				cursor = context.getContentResolver().query(
						CallLog.Calls.CONTENT_URI,
						new String[] { CallLog.Calls._ID },
						String.format("(%s IS NULL OR %s=?) AND %s=? AND %s=? AND %s=?", CallLog.Calls.NUMBER, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
						new String[] { "", Integer.toString(type), Long.toString(date), Long.toString((type == CallLog.Calls.MISSED_TYPE ? 0 : duration)) }, null);
			else
				cursor = context.getContentResolver().query(
						CallLog.Calls.CONTENT_URI,
						new String[] { CallLog.Calls._ID },
						String.format("%s=? AND %s=? AND %s=? AND %s=?", CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
						new String[] { phoneNumber,  Integer.toString(type), Long.toString(date), Long.toString((type == CallLog.Calls.MISSED_TYPE ? 0 : duration)) }, null);
			// A null cursor skips to the final `return false`. The inner finally closes the cursor
			// even on the early return.
			if (cursor != null)
				try {
					boolean exists = (cursor.getCount() != 0);
					LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Search for call returns: %s", Boolean.toString(exists)));
					return exists;
				} catch (Exception e) {
					LogUtilities.show(DeviceCallsLogDatabaseDriver.class, e);
				} finally {
					cursor.close();
				}
		} catch (Exception e) {
			LogUtilities.show(DeviceCallsLogDatabaseDriver.class, e);
		}
		return false;
	}
	
	/**
	 * Plain pass-through query on the call log. The caller owns the returned cursor and must close
	 * it. Null is returned when the query throws or the resolver gives no cursor.
	 */
	public static Cursor get(Context context, String[] columns, String where, String[] whereArguments, String sorting) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns, where, whereArguments, sorting);
		} catch (Exception e) {
			LogUtilities.show(DeviceCallsLogDatabaseDriver.class, e);
		}
		return cursor;
	}
	
	/**
	 * Returns true when a matching row already exists, without inserting, so repeated calls with
	 * the same fields leave one row.
	 */
	public static boolean create(Context context, String phoneNumber, int type, long date, long duration) {
		boolean exists = exists(context, phoneNumber, type, date, duration);
		try {
			if (!exists) {
				ContentValues values = new ContentValues();
				// A null number is stored as an empty string; `exists` matches that through the
				// empty-number branch.
				values.put(CallLog.Calls.NUMBER, phoneNumber == null ? "" : phoneNumber);
				values.put(CallLog.Calls.TYPE, type);
				values.put(CallLog.Calls.DATE, date);
				// Missed calls are stored with duration 0, the same value `exists` and `delete`
				// use when they match.
				values.put(CallLog.Calls.DURATION, (type == CallLog.Calls.MISSED_TYPE ? 0 : duration));
				Uri uri = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
				LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Create call returns: %s", (uri == null ? "null" : uri.toString())));
				return (uri != null);
			} else return true;
		} catch (Exception e) {
			LogUtilities.show(DeviceCallsLogDatabaseDriver.class, e);
		}
		return false;
	}
	
	/**
	 * Deletes by row `_ID` and reports true only if at least one row went away. An id with no row
	 * gives false.
	 */
	public static boolean delete(Context context, long id) {
		try {
			int affected = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, String.format("%s=?", CallLog.Calls._ID), new String[] { Long.toString(id) });
			LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Delete call returns: %d", affected));
			return (affected != 0);
		} catch (Exception e) {
			LogUtilities.show(DeviceCallsLogDatabaseDriver.class, e);
		}
		return false;
	}
	
	/**
	 * Uses the same matching rules as `exists`, and returns true when nothing matches, so deleting
	 * an absent call counts as success. A false result means either the delete touched no rows or
	 * an exception occurred.
	 */
	public static boolean delete(Context context, String phoneNumber, int type, long date, long duration) {
		boolean exists = exists(context, phoneNumber, type, date, duration);
		try {
			if (exists) {
				int affected = 0;
				if (phoneNumber == null || phoneNumber.isEmpty())
					affected = context.getContentResolver().delete(
							CallLog.Calls.CONTENT_URI,
							String.format("(%s IS NULL OR %s=?) AND %s=? AND %s=? AND %s=?", CallLog.Calls.NUMBER, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
							new String[] { "", Integer.toString(type), Long.toString(date), Long.toString((type == CallLog.Calls.MISSED_TYPE ? 0 : duration)) });
				else
					affected = context.getContentResolver().delete(
							CallLog.Calls.CONTENT_URI,
							String.format("%s=? AND %s=? AND %s=? AND %s=?", CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
							new String[] { phoneNumber, Integer.toString(type), Long.toString(date), Long.toString((type == CallLog.Calls.MISSED_TYPE ? 0 : duration)) });
				LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Delete call returns: %d", affected));
				return (affected != 0);
			} else return true;
		} catch (Exception e) {
			LogUtilities.show(DeviceCallsLogDatabaseDriver.class, e);
		}
		return false;
	}
}
