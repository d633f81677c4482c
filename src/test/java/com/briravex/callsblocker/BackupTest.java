/*
 * Robolectric tests that drive backup, restore and the choice of the backups folder through the
 * preferences screens. Each test starts with the pro item marked owned and both storage
 * permissions granted, and ends unpaid again. The flows click a preference, accept its dialog,
 * then pump the main looper until a new toast shows, because the background tasks post their
 * results there. State is checked directly in the database, the preferences and the files on disk.
 */
package com.briravex.callsblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.TestBilling;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ZipFileUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * The Robolectric application, used as the context for the database, the permissions and the
	 * broadcast receiver.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by openPreferences; clickAndAccept and the tests read it, so a screen must be opened
	 * first.
	 */
	private PreferenceFragment fragment;

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, so roughly ten seconds plus idling time
		// before giving up.
		for (int i = 0; i < 1000; i++) {
			// Idling before each check delivers whatever a background thread has posted to the
			// main looper since the last round.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		// Failing with an error keeps a lost result from hanging the test run.
		throw new AssertionError("timed out");
	}

	/**
	 * Each call builds a new driver and opens its database; the callers close it after every use.
	 */
	static ApplicationDatabaseDriver.Database database(Context context) { return new ApplicationDatabaseDriver(context).open(true); }

	@Before
	public void setUp() {
		// Runs before every test; the After method removes the item again so the state does not
		// leak into other test classes.
		TestBilling.setPaid(true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void unpaid() { TestBilling.setPaid(false); }

	/**
	 * setup() takes the activity through create, start and resume, so the preferences fragment
	 * exists when it is looked up by its class name tag.
	 */
	private PreferencesActivity openPreferences() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName());
		return activity;
	}

	private void clickAndAccept(String key) throws InterruptedException {
		// The count is taken before the click, so await waits for a toast from this action and not
		// for one shown earlier.
		int toasts = ShadowToast.shownToastCount();
		Preference preference = fragment.findPreference(key);
		preference.performClick(fragment.getPreferenceScreen());
		// Accepts the latest dialog, which is taken to be the confirmation that the click just
		// opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void backupThenRestoreBringsBackDeletedRuleAndSettings() throws Exception {
		ApplicationDatabaseDriver.Database db = database(app);
		// One exact rule and the white list are saved before the backup, so the restore must bring
		// back both a database row and a preference.
		long id = db.getOwner().Numbers.add(db, "600111222", ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT);
		db.close();
		ApplicationPreferences.putString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.WHITE_LIST);
		openPreferences();
		// With no backup file yet, restoring is disabled.
		assertFalse(fragment.findPreference("restore-app-data-from-local-backup").isEnabled());

		clickAndAccept("backup-app-data");
		assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		File backup = ApplicationPreferences.LocalBackup.getLastBackup();
		// The backup is written as calls-blocker.bin in the default backups folder and must open
		// as a zip archive.
		assertEquals(new File(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT, "calls-blocker.bin"), backup);
		assertTrue(ZipFileUtilities.isValid(backup));
		assertTrue(fragment.findPreference("restore-app-data-from-local-backup").isEnabled());

		db = database(app);
		// The rule is deleted and the list type changed after the backup, so only a working
		// restore can make the final checks pass.
		db.getOwner().Numbers.remove(db, id);
		db.close();
		ApplicationPreferences.putString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.BLOCK_NONE);
		// A one-element array lets the anonymous receiver count broadcasts, because captured
		// locals cannot be reassigned.
		int[] restored = { 0 };
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) { restored[0]++; }
		}, new IntentFilter(BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED));

		clickAndAccept("restore-app-data-from-local-backup");
		assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
		// Exactly one restored broadcast is expected for a single restore.
		assertEquals(1, restored[0]);
		assertEquals(ApplicationPreferences.WHITE_LIST, ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, null));
		db = database(app);
		assertTrue(db.getOwner().Numbers.exists(db, "600111222", ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT));
		db.close();
	}

	@Test
	public void restoreRefusesFilesThatAreNotBackups() throws Exception {
		File folder = new File(app.getFilesDir(), "bad");
		folder.mkdirs();
		File text = new File(folder, "text.bin"), foreign = new File(folder, "foreign.bin");
		try (FileOutputStream out = new FileOutputStream(text)) { out.write("not a zip".getBytes()); }
		// createZip stores the text file's bytes under the entry name files/run.sh.
		assertTrue(ZipFileUtilities.createZip(foreign.getPath(), Collections.singletonMap("files/run.sh", text.getPath())));
		for (File file : new File[] { text, foreign }) {
			// The task is run directly, without the preferences screen, and get waits up to ten
			// seconds for its boolean result.
			BackupAppDataAsyncTask task = new BackupAppDataAsyncTask(app, file, BackupAppDataAsyncTask.RESTORE_DATA);
			AsyncTaskUtilities.execute(task);
			// The file name is the assertion message, so a failure shows which of the two files
			// was accepted.
			assertFalse(file.getName(), task.get(10, TimeUnit.SECONDS));
		}
		// The entry's path resolved against the parent of the files folder must not exist after
		// the refused restores.
		assertFalse(new File(app.getFilesDir().getParentFile(), "files/run.sh").exists());
	}

	/**
	 * Creates a folder through the mkdir menu item: the dialog's view is the name field, and
	 * idling afterwards lets the picker react.
	 */
	private static void mkdir(FolderSelectionActivity activity, String folder) {
		shadowOf(activity).clickMenuItem(R.id.mkdir);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(folder);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void folderSelectionBrowsesCreatesAndSavesTheBackupsFolder() throws Exception {
		// External storage is reported as mounted before the picker opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File start = new File(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT);
		// Two subfolders give three rows at the start; opening a_1 and then clicking row 0 leads
		// back to the start folder.
		new File(start, "a_1").mkdirs();
		new File(start, "b_1").mkdirs();
		PreferencesActivity preferences = openPreferences();
		fragment.findPreference("local-backups-folder").performClick(fragment.getPreferenceScreen());
		// The preference starts the picker for a result; that same intent is then used to build
		// the picker and to return its result.
		ShadowActivity.IntentForResult request = shadowOf(preferences).getNextStartedActivityForResult();
		assertEquals(FolderSelectionActivity.class.getName(), request.intent.getComponent().getClassName());

		FolderSelectionActivity activity = Robolectric.buildActivity(FolderSelectionActivity.class, request.intent).setup().get();
		TextView name = activity.findViewById(R.id.folder_name);
		ListView list = activity.findViewById(R.id.list);
		await(() -> start.getPath().equals(name.getText().toString()) && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 1, 1);
		await(() -> new File(start, "a_1").getPath().equals(name.getText().toString()));
		list.performItemClick(null, 0, 0);
		await(() -> start.getPath().equals(name.getText().toString()));
		// The preferences screen's name pattern refuses a name with a space.
		mkdir(activity, "my backups");
		// The error toast's text is the one the preferences screen passed in the
		// FOLDER_NAME_ERROR_MESSAGE extra.
		assertTrue(ShadowToast.showedToast(request.intent.getStringExtra(FolderSelectionActivity.FOLDER_NAME_ERROR_MESSAGE)));
		assertFalse(new File(start, "my backups").exists());
		// A name the pattern accepts is created on disk and becomes the folder shown.
		mkdir(activity, "cb_backups-2");
		File created = new File(start, "cb_backups-2");
		assertTrue(created.isDirectory());
		await(() -> created.getPath().equals(name.getText().toString()));

		// Save finishes the picker with RESULT_OK; its result intent is fed back to the
		// preferences, which store the path and show it as the summary.
		shadowOf(activity).clickMenuItem(R.id.save);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		shadowOf(preferences).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		assertEquals(created.getPath(), ApplicationPreferences.getString("local-backups-folder", null));
		assertEquals(created.getPath(), fragment.findPreference("local-backups-folder").getSummary());

		// Back after going into a folder and Up again leaves the picker.
		FolderSelectionActivity again = Robolectric.buildActivity(FolderSelectionActivity.class, request.intent).setup().get();
		TextView again_name = again.findViewById(R.id.folder_name);
		await(() -> start.getPath().equals(again_name.getText().toString()));
		((ListView) again.findViewById(R.id.list)).performItemClick(null, 1, 1);
		await(() -> new File(start, "a_1").getPath().equals(again_name.getText().toString()));
		((ListView) again.findViewById(R.id.list)).performItemClick(null, 0, 0);
		await(() -> start.getPath().equals(again_name.getText().toString()));
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}
}
