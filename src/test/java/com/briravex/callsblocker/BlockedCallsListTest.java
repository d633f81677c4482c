/*
 * Tests of the blocked calls list, shown both as a tab of the main activity and as its own
 * activity. Calls are written straight into the database, and a content provider registered under
 * the contacts authority answers with one contact, so the rows for that number show a name. Shared
 * helpers from the settings tests prepare the environment, flatten rows to text, search and
 * delete. The tests check ordering under day headers, filtering, deleting, and reloading after the
 * restored and calls-updated broadcasts.
 */
package com.briravex.callsblocker;

import static com.briravex.callsblocker.BlockedCallsSettingsFragmentTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.briravex.utilities.DateTimeUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BlockedCallsListTest {
	/**
	 * NUMBER is the only number the contacts provider matches; any other number is shown as it was
	 * stored.
	 */
	static final String NUMBER = "600111222", NAME = "Ann Smith";
	Context context = RuntimeEnvironment.getApplication();

	/** The contacts provider with one contact (id 7, NAME, mobile NUMBER), answering the queries of DeviceContactsDatabaseDriver. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * The cursor has exactly the requested columns, and a column other than the four handled
		 * stays null.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			// Only a lookup of NUMBER, the phones list, or the contact with id 7 get the row; the
			// path is checked before args[0] is read, and every other query gets an empty cursor.
			if (path.equals("/phone_lookup/" + NUMBER) || path.equals("/data/phones") || (path.equals("/contacts") && "7".equals(args[0]))) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					switch (projection[i]) {
						case "_id": row[i] = 7L; break;
						case "display_name": row[i] = NAME; break;
						case "type": row[i] = Phone.TYPE_MOBILE; break;
						case "data1": row[i] = NUMBER; break;
					}
				cursor.addRow(row);
			}
			return cursor;
		}
		/**
		 * The write and type methods do nothing; the tests only ever query.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Registering under ContactsContract.AUTHORITY sends the app's contact queries to this
	 * provider.
	 */
	static void registerContact() { Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY); }

	@Before
	public void setUp() { prepare(); }

	/** A blocked call on 14 (day 1) or 15 (day 2) May 2024 at the given local hour, stored as CallsLogUpdaterService stores it. */
	long addCall(String number, int day, int hour) {
		// Calendar.set leaves the milliseconds of the current time, but the same value is stored
		// and returned, so the caller's expected times still match.
		Calendar calendar = Calendar.getInstance();
		calendar.set(2024, Calendar.MAY, 13 + day, hour, 0, 0);
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(context);
		ApplicationDatabaseDriver.Database database = driver.open(true);
		driver.Calls.add(database, number, calendar.getTimeInMillis());
		database.close();
		return calendar.getTimeInMillis();
	}

	/**
	 * Formats a day the way the list's headers are compared.
	 */
	String day(long time) { return DateTimeUtilities.getStringDate(context, time); }

	String time(long time) { return DateTimeUtilities.getStringTime(context, time, false); }

	@Test
	public void blockedCallsTabShowsFiltersDeletesAndReloadsCalls() {
		// The drawer row for the blocked calls tab sits at adapter position BLOCKED_CALLS_LIST -
		// 1.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.panel_list);
		drawer.getAdapter().getView(MainActivity.BLOCKED_CALLS_LIST - 1, null, drawer).performClick();
		idle();
		assertEquals(context.getString(R.string.view_blocked_calls), activity.getTitle().toString());
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals("", rows(list));
		// Three calls: 622 on day 1 at 12:00, NUMBER on day 2 at 10:00, and 611 on day 2 at 9:00.
		long t1 = addCall("622", 1, 12), t2 = addCall(NUMBER, 2, 10), t3 = addCall("611", 2, 9);
		// A restored backup reloads the list: newest first under day headers, a contact by name and number label.
		context.sendBroadcast(new Intent(BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED));
		idle();
		String contact = NAME + "/" + context.getString(R.string.phone_type_and_phone_number, context.getString(R.string.phone_type_mobile), NUMBER) + "/" + time(t2);
		// Newest first: day 2 header, NUMBER at 10:00 shown as the contact, 611 at 9:00, then the
		// day 1 header and 622.
		assertEquals(day(t2) + "|" + contact + "|611/" + time(t3) + "|" + day(t1) + "|622/" + time(t1), rows(list));
		search(activity, "ann");
		// The query leaves only the contact's row, and its day header stays above it.
		assertEquals(day(t2) + "|" + contact, rows(list));
		// Back closes the search, so the full list is shown again.
		activity.onBackPressed();
		// Position 2 is the 611 row, after the day 2 header and the contact.
		list.getAdapter().getView(2, null, list).performLongClick();
		assertTrue(delete(activity, false));
		// The day 2 header stays because the contact's call is still under it.
		assertEquals(day(t2) + "|" + contact + "|" + day(t1) + "|622/" + time(t1), rows(list));
		// A newly blocked call reloads the list.
		long t4 = addCall("633", 1, 13);
		// The count preference is set before the broadcast and must be removed by the reload.
		ApplicationPreferences.putInteger("blocked-calls-count", 1);
		context.sendBroadcast(new Intent(CallsLogUpdaterService.ACTION_CALLS_LOG_UPDATED));
		idle();
		assertFalse(ApplicationPreferences.hasKey("blocked-calls-count"));
		// 633 at 13:00 sorts above 622 at 12:00 within day 1.
		assertEquals(day(t2) + "|" + contact + "|" + day(t1) + "|633/" + time(t4) + "|622/" + time(t1), rows(list));
	}

	@Test
	public void standaloneListShowsCallsWithContactNames() {
		long t1 = addCall("611", 1, 9), t2 = addCall(NUMBER, 2, 10);
		Activity activity = Robolectric.buildActivity(BlockedCallsListActivity.class).setup().get();
		idle();
		// Unlike the tab, the standalone list's contact row shows the name and the time with no
		// number label.
		assertEquals(day(t2) + "|" + NAME + "/" + time(t2) + "|" + day(t1) + "|611/" + time(t1), rows((ListView) activity.findViewById(R.id.list)));
	}
}
