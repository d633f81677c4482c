/*
 * Drives call screening by handing PHONE_STATE intents straight to PhoneCallStateChangedReceiver,
 * against two in-memory FakeProvider instances for the call log and contacts plus the app's own
 * rules database. setUp registers the providers, clears static state left by earlier tests and
 * opens the database that rule() writes to; tearDown closes all three databases. ring sends
 * RINGING then IDLE and returns only what the ringing started, which is the log updater when the
 * call was ended, so ended() treats any started service as an ended call. Services that IDLE
 * starts stay queued for the after-call prompt test to read.
 */
package com.briravex.callsblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;

/** Call screening from PHONE_STATE as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCallStateChangedReceiverTest.EndingTelecomManager.class)
public class PhoneCallStateChangedReceiverTest {
	/** Ends the ringing call as a device does, which needs ANSWER_PHONE_CALLS. */
	@Implements(TelecomManager.class)
	public static class EndingTelecomManager extends ShadowTelecomManager {
		/**
		 * Throws unless ANSWER_PHONE_CALLS is granted, so denying that permission makes the
		 * receiver's end-call attempt fail. When the permission is granted it returns true and
		 * changes nothing else.
		 */
		@Implementation @Override
		public boolean endCall() {
			if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) throw new SecurityException();
			return true;
		}
	}

	/** The system call log and contacts, as tables of the path's first segment (phone_lookup/NUMBER filters by number). */
	public static class FakeProvider extends ContentProvider {
		/**
		 * An in-memory database, one per provider instance, so the call log and contacts never
		 * share rows; tests insert rows into it directly.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		@Override public boolean onCreate() {
			// Both providers create all five tables, although each test reads only some of them.
			// groups is quoted because GROUPS is an SQLite keyword.
			for (String table : new String[] { "calls (_id INTEGER PRIMARY KEY, number TEXT, type INT, date INT, duration INT)",
					"phone_lookup (_id INT, number TEXT)", "raw_contacts (contact_id INT, sourceid TEXT, deleted INT)",
					"data (contact_id INT, mimetype TEXT, data1 TEXT)", "\"groups\" (_id INT, title TEXT)" })
				db.execSQL("CREATE TABLE " + table);
			return true;
		}
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			// A URI with a second segment replaces the caller's selection, so
			// phone_lookup/611000005 becomes number='611000005' whatever where and args were
			// passed.
			if (path.size() > 1) { where = "number=?"; args = new String[] { path.get(1) }; }
			// The quotes let the groups table be queried; the other table names read the same with
			// or without them.
			return db.query('"' + path.get(0) + '"', columns, where, args, null, null, order);
		}
		/**
		 * Returns the URI with the new row id appended; delete, like insert, takes the table from
		 * the first path segment.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values)); }
		@Override public int delete(Uri uri, String where, String[] args) { return db.delete(uri.getPathSegments().get(0), where, args); }
		/**
		 * Nothing is updated, and zero rows are reported.
		 */
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		@Override public String getType(Uri uri) { return null; }
	}

	private Application app;
	private FakeProvider callLog, contacts;
	/**
	 * Opened by setUp; rule() adds rules through it and the asserts read calls and rules back from
	 * it.
	 */
	private ApplicationDatabaseDriver.Database database;
	/**
	 * Gives access to posted notifications by id, e.g. 1002 for the rejected-calls count and 301
	 * for the after-call prompt.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		// setupContentProvider creates the provider, runs onCreate and registers it under the
		// authority, so the app's resolver queries on the call log or contacts reach these tables.
		callLog = Robolectric.setupContentProvider(FakeProvider.class, CallLog.AUTHORITY);
		contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
		// Static state of earlier tests: ResidentService's database and the receiver's ringing number.
		Robolectric.buildService(ResidentService.class).create().destroy();
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		database = new ApplicationDatabaseDriver(app).open(true);
		notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
	}

	@After
	public void tearDown() { database.close(); callLog.db.close(); contacts.db.close(); }

	/**
	 * Calls onReceive synchronously with a fresh receiver. A null number models a hidden caller.
	 */
	private void phone(String state, String number) {
		new PhoneCallStateChangedReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** Rings and hangs up; returns the service the ringing started (the log updater when the call was ended). */
	private Intent ring(String number) {
		// Clearing first means the next started service can only come from this ringing. Reading
		// it before IDLE leaves any service that IDLE starts in the queue.
		shadowOf(app).clearStartedServices();
		phone(TelephonyManager.EXTRA_STATE_RINGING, number);
		Intent started = shadowOf(app).getNextStartedService();
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		return started;
	}

	/**
	 * A non-null result means ringing started the log updater, which the asserts below expect only
	 * when the call was ended.
	 */
	private boolean ended(String number) { return ring(number) != null; }

	private void rule(String value, int type) { database.getOwner().Numbers.add(database, value, type); }

	/**
	 * Values the tests use are black-list, white-list, block-all and block-none.
	 */
	private void listType(String type) { ApplicationPreferences.putString("list-type", type); }

	@Test
	public void blackListEndsMatchingCallsAndStartsLogUpdater() {
		// As the asserts expect, type 11 matches the whole number, 12 a prefix ("901100000"), 13 a
		// suffix ("123400777") and 14 any substring ("1255559").
		rule("600111222", 11); rule("9011", 12); rule("777", 13); rule("5555", 14);
		Intent update = ring("600111222");
		assertEquals(CallsLogUpdaterService.class.getName(), update.getComponent().getClassName());
		assertEquals(CallsLogUpdaterService.ACTION_UPDATE_LOG, update.getAction());
		assertEquals("600111222", update.getStringExtra(CallsLogUpdaterService.EXTRA_NUMBER));
		assertTrue(ended("901100000"));
		assertTrue(ended("123400777"));
		assertTrue(ended("1255559"));
		// Holds 9011 and 777, but neither at the start nor at the end.
		assertFalse(ended("1901177701"));
		// A hidden caller matches no black-list rule, so it rings on.
		assertFalse(ended(null));

		// The white list inverts the outcome: the listed number rings, while unlisted and hidden
		// callers are ended.
		listType("white-list");
		assertFalse(ended("600111222"));
		assertTrue(ended("1901177701"));
		assertTrue(ended(null));

		// Without ANSWER_PHONE_CALLS the call is not ended, so nothing is logged.
		listType("black-list");
		// The list is switched back first so that 600111222 would match, leaving the missing
		// permission as the only reason the call is not ended.
		shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		assertFalse(ended("600111222"));
	}

	@Test
	public void hiddenUnknownContactAndGroupRulesBlockAllAndNone() {
		// Contact 5 exists only by number, 6 has a raw contact with source id account-6, 7 belongs
		// to group 40 titled Family, and 8 has nothing a rule can name.
		contacts.db.execSQL("INSERT INTO phone_lookup VALUES (5, '611000005'), (6, '611000006'), (7, '611000007'), (8, '611000008')");
		contacts.db.execSQL("INSERT INTO raw_contacts VALUES (6, 'account-6', 0)");
		contacts.db.execSQL("INSERT INTO data VALUES (7, ?, 40)", new Object[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE });
		contacts.db.execSQL("INSERT INTO \"groups\" VALUES (40, 'Family')");
		// The two valueless types 21 and 22 cover the hidden and the unknown caller, as the first
		// two asserts expect. Type 2 names contact id 5, type 1 the source id and type 3 the group
		// title.
		rule(null, 21); rule(null, 22); rule("5", 2); rule("account-6", 1); rule("Family", 3);
		assertTrue(ended(null));
		assertTrue(ended("699999999"));
		assertTrue(ended("611000005"));
		assertTrue(ended("611000006"));
		assertTrue(ended("611000007"));
		// A contact is not unknown, and no rule names it.
		assertFalse(ended("611000008"));

		// block-all ends even the unnamed contact; block-none ends nothing, including hidden
		// callers and numbers that rules match.
		listType("block-all");
		assertTrue(ended("611000008"));
		listType("block-none");
		assertFalse(ended(null));
		assertFalse(ended("611000005"));
	}

	/**
	 * Counts rows in the fake call log, not in the app database.
	 */
	private int count(String table) { return (int) DatabaseUtils.queryNumEntries(callLog.db, table); }

	@Test
	public void logUpdaterReconcilesCallLogStoresCountsAndNotifies() {
		ApplicationPreferences.putBoolean("remove-rejected-calls-from-callslog", true);
		rule("600111222", 11); rule("600333444", 11);
		Intent update = ring("600111222");
		// Defaults to 0 if the receiver put no start time into the intent.
		long start = update.getLongExtra(CallsLogUpdaterService.EXTRA_START_TIME, 0);
		String insert = "INSERT INTO calls (number, type, date, duration) VALUES ('600111222', ?, ?, 0)";
		// A rejected entry 1.5 s after the ringing stands for the blocked call, while an incoming
		// entry 60 s earlier is an older call that must survive.
		callLog.db.execSQL(insert, new Object[] { CallLog.Calls.REJECTED_TYPE, start + 1500 });
		callLog.db.execSQL(insert, new Object[] { CallLog.Calls.INCOMING_TYPE, start - 60000 });
		CallsLogUpdaterService service = Robolectric.buildService(CallsLogUpdaterService.class).create().get();
		// Runs the update synchronously on this thread instead of through the service's worker.
		service.onHandleIntent(update);
		// Only the blocked call's own entry is removed; the app stores it with that entry's time.
		assertEquals(1, DatabaseUtils.longForQuery(callLog.db, "SELECT COUNT(*) FROM calls WHERE date=?", new String[] { Long.toString(start - 60000) }));
		assertEquals(1, count("calls"));
		Cursor calls = database.getOwner().Calls.get(database, null);
		assertEquals(1, calls.getCount());
		calls.moveToFirst();
		assertEquals("600111222", calls.getString(ApplicationDatabaseDriver.CALL_NUMBER_ORDER));
		// The stored time is start + 1500, taken from the matching log entry rather than from the
		// intent's start time.
		assertEquals(start + 1500, calls.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER));
		calls.close();
		// The loop keeps the last matching broadcast if several were sent.
		Intent broadcast = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (CallsLogUpdaterService.ACTION_CALLS_LOG_UPDATED.equals(sent.getAction())) broadcast = sent;
		assertEquals(1, broadcast.getIntExtra(CallsLogUpdaterService.EXTRA_REJECTED_CALLS_COUNT, 0));
		Notification notification = notifications.getNotification(1002);
		assertEquals(app.getResources().getQuantityString(R.plurals.rejected_calls_count, 1, 1), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The same call reported again within two seconds is not stored, and the count shown stays.
		service.onHandleIntent(update);
		assertEquals(app.getResources().getQuantityString(R.plurals.rejected_calls_count, 1, 1), notifications.getNotification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Dismissing the notification resets the count; with removal off a missing entry is created.
		service.onHandleIntent(shadowOf(notification.deleteIntent).getSavedIntent());
		ApplicationPreferences.putBoolean("remove-rejected-calls-from-callslog", false);
		update = ring("600333444");
		service.onHandleIntent(update);
		// One, because the count was reset just before this single new call.
		assertEquals(1, ApplicationPreferences.getInteger("blocked-calls-count", 0));
		// The fake log had no entry for this call, so the updater is expected to insert one as an
		// incoming call at the intent's start time.
		assertEquals(1, DatabaseUtils.longForQuery(callLog.db, "SELECT COUNT(*) FROM calls WHERE number='600333444' AND type=? AND date=?",
				new String[] { Integer.toString(CallLog.Calls.INCOMING_TYPE), Long.toString(update.getLongExtra(CallsLogUpdaterService.EXTRA_START_TIME, 0)) }));
	}

	@Test
	public void afterCallPromptYesBlocksNoMarksKnown() {
		contacts.db.execSQL("INSERT INTO phone_lookup VALUES (5, '611000005')");
		// One service instance handles every intent in this test.
		LastIncomingCallManagementService service = Robolectric.buildService(LastIncomingCallManagementService.class).create().get();
		ring("611222333");
		// The number matched no rule, so ringing started nothing and ring() got null; this service
		// was started by the following IDLE.
		Intent finished = shadowOf(app).getNextStartedService();
		assertEquals(LastIncomingCallManagementService.class.getName(), finished.getComponent().getClassName());
		service.onHandleIntent(finished);
		Notification prompt = notifications.getNotification(301);
		assertTrue(prompt.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("611222333"));
		// Yes, with the rules tab open: the tab lists the new rule at once.
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		// Runs AsyncTasks inline so the rules list fills synchronously.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ListView rules = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
		BlockedCallsSettingsFragmentTest.idle();
		// The list is empty before any rule exists.
		assertEquals("", BlockedCallsSettingsFragmentTest.rows(rules));
		// Action 0 is Yes: it clears the prompt and adds an exact-match rule (type 11).
		service.onHandleIntent(shadowOf(prompt.actions[0].actionIntent).getSavedIntent());
		assertNull(notifications.getNotification(301));
		assertTrue(database.getOwner().Numbers.exists(database, "611222333", 11));
		BlockedCallsSettingsFragmentTest.idle();
		assertEquals("#|611222333/" + app.getString(R.string.number_exact_match), BlockedCallsSettingsFragmentTest.rows(rules));
		// Now it is ended, and an ended call gets no after-call check.
		assertTrue(ended("611222333"));
		assertNull(shadowOf(app).getNextStartedService());

		// Action 1 is No: no rule is added, and a second call from the same number gets no prompt.
		ring("611444555");
		service.onHandleIntent(shadowOf(app).getNextStartedService());
		service.onHandleIntent(shadowOf(notifications.getNotification(301).actions[1].actionIntent).getSavedIntent());
		assertNull(notifications.getNotification(301));
		assertFalse(database.getOwner().Numbers.exists(database, "611444555", 11));
		ring("611444555");
		service.onHandleIntent(shadowOf(app).getNextStartedService());
		assertNull(notifications.getNotification(301));
		// A contact is not asked about either.
		ring("611000005");
		service.onHandleIntent(shadowOf(app).getNextStartedService());
		assertNull(notifications.getNotification(301));
	}
}
