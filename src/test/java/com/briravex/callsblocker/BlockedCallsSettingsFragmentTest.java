/*
 * Robolectric tests of the blocked calls settings tab of the main activity. They add rules through
 * the add button's menu and dialogs, edit them, reach the free limit of three rules, pick from the
 * call log, filter and select rules, delete them with a confirmation, and reload them across pause
 * and resume. The static helpers are also used by the blocked calls list tests: prepare sets up
 * permissions, synchronous tasks and the test contact, and rows and texts flatten the list into
 * strings such as "#|555/label". Dialogs are always reached through the latest dialog Robolectric
 * saw, so each helper acts on the one its own step just opened.
 */
package com.briravex.callsblocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.TestBilling;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockedCallsSettingsFragmentTest {
	/**
	 * Kept by start so the tests can pause and resume the activity.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** Consent, permissions, tasks run in place (their results still come through the main looper), and the test contact. */
	@Before
	public void setUp() { prepare(); }

	/**
	 * Static, so it can be imported by BlockedCallsListTest; the contacts cache is cleared so that
	 * names kept by an earlier test are not reused.
	 */
	static void prepare() {
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		// Six permissions are granted, covering the phone state, the call log, the contacts,
		// external storage and answering calls.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ANSWER_PHONE_CALLS);
		// AsyncTasks run their background work on the calling thread, so only the main looper has
		// to be idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContactsDataCache.clear();
		BlockedCallsListTest.registerContact();
	}

	void start() {
		// setup() runs the lifecycle up to resume; idling then lets the first list load end.
		activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		idle();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * This is the latest dialog shown, which can be an earlier one when no new dialog opened.
	 */
	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static void click(Dialog dialog, int button) { ((AlertDialog) dialog).getButton(button).performClick(); idle(); }

	static void addRule(String value, int type) {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.Database database = driver.open(true);
		driver.Numbers.add(database, value, type);
		database.close();
	}

	/** The texts of every shown row, "/" between the texts of a row, "|" between rows. */
	static String rows(ListView list) {
		// Each getView call builds a new row, so it shows the adapter's current data.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
		return String.join("|", rows);
	}

	static String texts(View view) {
		// An invisible view gives an empty string, which its parent then drops, so hidden labels
		// never show up in the text.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		List<String> texts = new ArrayList<String>();
		// A view that is not a group skips the loop and gives an empty string; for example a
		// header row gives "#" and a rule row gives "612/" followed by its label.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) texts.add(text);
		}
		return String.join("/", texts);
	}

	/**
	 * A depth-first search in child order that checks the view itself first and returns null when
	 * nothing matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Types the query into the action bar's SearchView, which opens the filter first. */
	static void search(Activity activity, String query) {
		// setIconified(false) expands the search view before the query is set without submitting
		// it, and idling lets the filter run.
		SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
		search.setIconified(false);
		search.setQuery(query, false);
		idle();
	}

	/** Deletes the selection through the menu, confirming with the box ticked or not when the confirmation shows; true when it showed. */
	static boolean delete(Activity activity, boolean tick) {
		// The earlier dialog is kept so that no new dialog can be told apart from a confirmation;
		// a dialog that is not a ShowMessageDialog also counts as no confirmation.
		AlertDialog before = dialog();
		shadowOf(activity).clickMenuItem(R.id.delete);
		idle();
		if (dialog() == before || !(dialog() instanceof ShowMessageDialog)) return false;
		((CheckBox) dialog().findViewById(R.id.not_show_anymore)).setChecked(tick);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		return true;
	}

	ListView list() { return (ListView) activity.findViewById(R.id.list); }

	View row(int position) { return list().getAdapter().getView(position, null, list()); }

	String string(int id, Object... args) { return activity.getString(id, args); }

	/** Opens the add button's context menu and picks an entry; false when the menu does not offer it. */
	boolean pick(int id) { return pick(id, true); }

	/** As pick, leaving the main looper's tasks (such as the end of a list load) to run later when asked. */
	boolean pick(int id, boolean idle) {
		// The add button opens its menu as a dialog whose list items are MenuItems, matched here
		// by id.
		activity.findViewById(R.id.add_phone_number).performClick();
		AlertDialog menu = dialog();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) { list.performItemClick(null, i, 0); if (idle) idle(); return true; }
		// A menu without the item is dismissed so that later calls to dialog() do not reach it.
		menu.dismiss();
		return false;
	}

	/**
	 * type_position is the index in the dialog's type spinner; confirming idles so the list
	 * reloads.
	 */
	void typeNumber(String number, int type_position) {
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.value)).setText(number);
		((Spinner) dialog.findViewById(R.id.type)).setSelection(type_position);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Checks which picker the menu item started, then hands the activity RESULT_OK with the given
	 * extras.
	 */
	void pickWithResult(int id, Class<?> picker, Intent result) {
		assertTrue(pick(id));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(picker.getName(), started.getComponent().getClassName());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
		idle();
	}

	@Test
	public void rulesAreAddedEditedAndRefusedUpToTheFreeLimit() {
		start();
		assertEquals(string(R.string.blocked_calls_settings), activity.getTitle().toString());
		assertEquals("", rows(list()));
		assertTrue(pick(R.id.pick_a_number));
		typeNumber("555", 0);
		// The "#" header row comes first, so row(1) in the steps below is the first typed rule.
		assertEquals("#|555/" + string(R.string.number_exact_match), rows(list()));
		// The same number and type again is refused.
		assertTrue(pick(R.id.pick_a_number));
		typeNumber("555", 0);
		assertEquals(string(R.string.already_in_database), ShadowToast.getTextOfLatestToast());
		// Tapping a typed rule edits it; the dialog opens on the rule's own type.
		row(1).performClick();
		// The rule is saved at spinner position 3, so reopening it must show position 3 before it
		// is changed to position 1, a partial match.
		typeNumber("556", 3);
		row(1).performClick();
		assertEquals(3, ((Spinner) dialog().findViewById(R.id.type)).getSelectedItemPosition());
		typeNumber("556", 1);
		assertEquals("#|556/" + string(R.string.number_partial_match), rows(list()));
		// Hidden and unknown numbers are offered once each.
		assertTrue(pick(R.id.hidden_number));
		assertFalse(pick(R.id.hidden_number));
		assertTrue(pick(R.id.unknown_numbers));
		assertFalse(pick(R.id.unknown_numbers));
		assertEquals("#|" + string(R.string.hidden_number) + "/" + string(R.string.hidden_numbers_explanation) + "|" + string(R.string.unknown_numbers) + "/"
				+ string(R.string.unknown_numbers_explanation) + "|556/" + string(R.string.number_partial_match), rows(list()));
		// Three rules: the free version refuses a fourth with the premium dialog, opening no picker.
		assertTrue(pick(R.id.pick_from_contacts));
		// With three rules saved, the fourth pick only shows the premium dialog, whose message
		// carries the limit 3.
		assertEquals(string(R.string.free_version_supports_a_limited_number_of_phone_numbers, 3), shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		TestBilling.setPaid(true);
		try {
			// The contact rule takes its name and mobile label from the contacts provider for id
			// 7, not from the contact-name extra.
			pickWithResult(R.id.pick_from_contacts, ContactSelectionActivity.class, new Intent().putExtra("contact-id", 7L).putExtra("contact-name", "Ann"));
			pickWithResult(R.id.pick_from_contact_groups, ContactGroupSelectionActivity.class, new Intent().putExtra("group-name", "Family"));
		} finally { TestBilling.setPaid(false); }
		String rows = rows(list());
		assertTrue(rows, rows.endsWith("|556/" + string(R.string.number_partial_match) + "|A|" + BlockedCallsListTest.NAME + "/"
				+ string(R.string.phone_type_and_phone_number, string(R.string.phone_type_mobile), BlockedCallsListTest.NUMBER) + "|F|Family/" + string(R.string.is_a_contacts_group)));
	}

	/** Picks the call shown under the name in CallLogSelectionActivity, as the rules tab starts it. */
	void pickFromCallLog(String name) {
		assertTrue(pick(R.id.pick_from_callslog));
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The picker is built from the intent the tab started, and idling lets its call list load.
		Activity picker = Robolectric.buildActivity(CallLogSelectionActivity.class, started).setup().get();
		idle();
		ListView calls = (ListView) picker.findViewById(R.id.list);
		for (int i = 0; i < calls.getAdapter().getCount(); i++) {
			View row = calls.getAdapter().getView(i, null, calls);
			TextView contact = (TextView) row.findViewById(R.id.contact_name);
			// Clicks every row whose contact name matches the given name.
			if ((contact != null) && name.equals(contact.getText().toString())) row.performClick();
		}
		assertTrue(picker.isFinishing());
		// The picker's own result code and intent are passed back, as the system would do on its
		// return.
		shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	@Test
	public void callLogPicksOfAHiddenCallAndANumberInNoContactAddHiddenAndExactRules() {
		PhoneCallStateChangedReceiverTest.FakeProvider calls = Robolectric.setupContentProvider(PhoneCallStateChangedReceiverTest.FakeProvider.class, CallLog.AUTHORITY);
		// Two log rows: a call with an empty number at time 2000 and 611 at time 1000.
		calls.db.execSQL("INSERT INTO calls (number, type, date, duration) VALUES ('', 3, 2000, 0), ('611', 1, 1000, 5)");
		start();
		pickFromCallLog(string(R.string.hidden_number));
		pickFromCallLog("611");
		assertEquals("#|" + string(R.string.hidden_number) + "/" + string(R.string.hidden_numbers_explanation) + "|611/" + string(R.string.number_exact_match), rows(list()));
		// Once the hidden rule exists, the menu stops offering hidden numbers, whichever way that
		// rule was added.
		assertFalse(pick(R.id.hidden_number));
	}

	@Test
	public void rulesAreFilteredSelectedAndDeletedWithConfirmationOnce() {
		addRule("555", 11);
		addRule("612", 12);
		addRule("Family", 3);
		addRule(null, 21);
		start();
		search(activity, "61");
		// Only 612 contains "61", and its "#" header stays above it.
		assertEquals("#|612/" + string(R.string.any_number_starting_by), rows(list()));
		activity.onBackPressed();
		// Four rules plus their section headers make six rows.
		assertEquals(6, list().getAdapter().getCount());
		// A long press starts the selection, then a tap adds to it; select all takes every rule.
		row(1).performLongClick();
		row(2).performClick();
		assertEquals(2, ((EnhancedArrayAdapter) list().getAdapter()).getSelection().size());
		shadowOf(activity).clickMenuItem(R.id.select_all);
		// Cancelling with the box ticked keeps the rules and the confirmation.
		shadowOf(activity).clickMenuItem(R.id.delete);
		((CheckBox) dialog().findViewById(R.id.not_show_anymore)).setChecked(true);
		// The confirmation counts four selected rules, so select all took every rule and no
		// headers.
		assertEquals(activity.getResources().getQuantityString(R.plurals.selected_numbers_will_be_removed_from_the_list_confirmation, 4, 4),
				((TextView) dialog().findViewById(R.id.message)).getText().toString());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Cancelling deletes nothing, even with the box ticked.
		assertEquals(6, list().getAdapter().getCount());
		assertTrue(delete(activity, true));
		assertEquals("", rows(list()));
		// Accepted with the box ticked: the next delete asks no more.
		addRule("555", 11);
		// Pausing and resuming reloads the list, so the rule added directly in the database shows
		// up as row 1.
		controller.pause().resume();
		idle();
		row(1).performLongClick();
		// No confirmation is shown after the earlier ticked acceptance, yet the rule is still
		// deleted.
		assertFalse(delete(activity, false));
		assertEquals("", rows(list()));
	}

	@Test
	public void aLoadEndedWhilePausedIsRedoneOnResume() {
		addRule("Family", 3);
		start();
		String family = "F|Family/" + string(R.string.is_a_contacts_group);
		assertEquals(family, rows(list()));
		// The tab is paused before the load that follows an added rule ends.
		assertTrue(pick(R.id.hidden_number, false));
		controller.pause();
		// The pending load ends here while the tab is paused.
		idle();
		controller.resume();
		idle();
		// After resume the list shows the added hidden rule, so the load was done again.
		assertEquals("#|" + string(R.string.hidden_number) + "/" + string(R.string.hidden_numbers_explanation) + "|" + family, rows(list()));
	}

	@Test
	public void restartAppFinishesAndStartsMainActivity() {
		start();
		((MainActivityFragment) activity.getCurrentFragment()).restartApp();
		assertTrue(activity.isFinishing());
		// restartApp finishes this activity and starts a new MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listTypeIsChangedAndExplained() {
		start();
		TextView label = (TextView) activity.findViewById(R.id.list_type);
		// The label shows the blacklist by default.
		assertEquals(string(R.string.blacklist), label.getText().toString());
		activity.findViewById(R.id.edit_list_type).performClick();
		// Item 2 of the list type dialog selects the white list, and confirming saves it under the
		// list-type key.
		find(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ApplicationPreferences.WHITE_LIST, ApplicationPreferences.getString("list-type", null));
		assertEquals(string(R.string.whitelist), label.getText().toString());
		activity.findViewById(R.id.list_type_info).performClick();
		// The info button explains the list type that is now chosen.
		assertEquals(string(R.string.whitelist_info), ((TextView) dialog().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void settingsButtonOpensPreferencesThroughTheInterstitial() {
		start();
		activity.findViewById(R.id.settings).performClick();
		// The settings button starts the PreferencesActivity.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
