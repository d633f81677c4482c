/*
 * Builds the main settings screen from an XML preference resource and routes its clicks and
 * changes to backup, restore, folder selection and informational dialogs. onCreate wires the
 * listeners once. onResume refreshes the restore entry from the newest local backup file, and
 * onActivityResult refreshes it again after the folder changes. Backup and restore run in
 * BackupAppDataTask, which reports through toasts, recreates the activity after a successful
 * restore and refreshes the restore entry when it finishes. Folder selection, backup, restore and
 * turning on automatic backups check for pro features first and otherwise open the premium dialog.
 */
package com.briravex.callsblocker;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StorageUtilities;

import java.io.File;

public class MainPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ApplicationPreferences.LocalBackup.OnBackupSelectedListener {
	/**
	 * These keys must match keys in the main preferences XML, since findPreference returns null
	 * for an unknown key and the listener calls below would then throw.
	 */
	private static final String BACKUP_APP_DATA_KEY = "backup-app-data";
	/**
	 * Read and written only through ApplicationPreferences, not shown on screen; it becomes true
	 * once the user ticks the box in the backup confirmation dialog.
	 */
	private static final String HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY = "hide-application-data-backup-confirmation-message";
	private static final String RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY = "restore-app-data-from-local-backup";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String APP_VERSION_KEY = "app-version";

    /**
     * Request code for the folder picker; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int FOLDER_SELECTION_ACTIVITY = 102;

    /**
     * Counts taps on the version entry for this fragment instance; every seventh tap (7, 14, 21,
     * ...) may open promo code entry.
     */
    private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
    private int iAppVersionKeyClicks = 0;

	@Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        // The resource must be inflated first, because initializePreferences looks up every entry
        // by its key.
        addPreferencesFromResource(R.xml.main_preferences);
    	initializePreferences();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each return to the foreground, so the restore entry matches the backup files
		// present at that moment.
		showLastAppBackupTime();
	}
    
	private void initializePreferences() {
		findPreference(ApplicationPreferences.MEMORY_RESIDENT_APP_KEY).setOnPreferenceChangeListener(this);
		// On Android 8.0 and later these two entries are removed from the screen entirely rather
		// than disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getPreferenceScreen().removePreference(findPreference(ApplicationPreferences.PREVENT_SYSTEM_KILL_APP_KEY));
			getPreferenceScreen().removePreference(findPreference(ApplicationPreferences.HIDE_APP_ICON_FROM_STATUSBAR_KEY));
		}
		findPreference(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY).setOnPreferenceClickListener(this);
		findPreference(BACKUP_APP_DATA_KEY).setOnPreferenceClickListener(this);
		findPreference(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY).setOnPreferenceChangeListener(this);
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setOnPreferenceClickListener(this);
		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
		findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		// Appends the pro label to the summary taken from the XML, once per fragment creation.
		if (Main.getInstance().canUseProFeatures())
			findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		showLocalBackupsFolderSummary();
		// Only sets the permission-based state here; onResume later sets the restore entry's
		// enabled state again from whether a backup file exists.
		setBackupPreferencesAvailability();		
	}

	private void showLocalBackupsFolderSummary() {
		findPreference(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY).setSummary(ApplicationPreferences.getString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT));		
	}
	
	private void setBackupPreferencesAvailability() {
		// Both read and write storage permissions are required; if either is missing, all four
		// backup entries are disabled. This is checked only when the fragment is created.
		boolean storage_permission_granted =
				PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
				PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		findPreference(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY).setEnabled(storage_permission_granted);
		findPreference(BACKUP_APP_DATA_KEY).setEnabled(storage_permission_granted);
		findPreference(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY).setEnabled(storage_permission_granted);
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setEnabled(storage_permission_granted);
	}
	
	private void showLastAppBackupTime() {
		File app_backup_file = ApplicationPreferences.LocalBackup.getLastBackup();
		// A missing file and a lastModified of 0 are treated alike as no backup: restore is
		// disabled and the summary is cleared with null.
		long app_backup_file_last_date = (app_backup_file != null ? app_backup_file.lastModified() : 0);
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setEnabled(app_backup_file_last_date != 0);
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setSummary(
			(app_backup_file_last_date == 0 ? null :
			getString(R.string.backup_date_time, DateTimeUtilities.getStringDateTime(getActivity(),
				R.string.date_time, app_backup_file_last_date, false))));		
	}
	
	/**
	 * Opens the folder picker starting at the current backups folder, limited to the available
	 * mount points. Folder names must match the pattern: for example "my_backups" passes, but "my
	 * backups" fails because of the space. Exceptions are only logged, so the user sees nothing.
	 */
	private void onSetLocalBackupsFolderSelected() {
		if (Main.getInstance().canUseProFeatures()) {
			try {
				Intent intent = new Intent(getActivity(), FolderSelectionActivity.class);
				intent.putExtra(FolderSelectionActivity.START_PATH, ApplicationPreferences.getString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT));
				intent.putStringArrayListExtra(FolderSelectionActivity.ROOT_FOLDERS, StorageUtilities.getAvailableMountPoints(getActivity(), true, false));
				intent.putExtra(FolderSelectionActivity.FOLDER_NAME_REGEXP, "^[a-zA-Z0-9_\\-]+$");
				intent.putExtra(FolderSelectionActivity.FOLDER_NAME_ERROR_MESSAGE,
					getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
				startActivityForResult(intent, FOLDER_SELECTION_ACTIVITY);
			} catch(Exception e) {
				LogUtilities.show(this, e);
			}
		} else Main.showPremiumFeatureDialog(getActivity());
	}
	
	/**
	 * Shows a confirmation dialog unless the user has hidden it. Accepting with the checkbox
	 * ticked stores the hide flag, so later backups skip straight to the task. Both paths back up
	 * to the file returned by LocalBackup.getEligible.
	 */
	private void onBackupAppDataSelected() {
		if (Main.getInstance().canUseProFeatures()) {
			if (!ApplicationPreferences.getBoolean(HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.backup_app_data_confirmation), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog)dialog).isNotShowAnymoreChecked())
							ApplicationPreferences.putBoolean(HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY, true);
						AsyncTaskUtilities.execute(new BackupAppDataTask(ApplicationPreferences.LocalBackup.getEligible(), BackupAppDataAsyncTask.BACKUP_DATA));
					}					
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.show();				
			} else AsyncTaskUtilities.execute(new BackupAppDataTask(ApplicationPreferences.LocalBackup.getEligible(), BackupAppDataAsyncTask.BACKUP_DATA));
		} else Main.showPremiumFeatureDialog(getActivity());
	}

	/**
	 * Extends the shared backup task with the UI follow-up; iOperation and iFile come from the
	 * base class. A successful restore recreates the activity so the screen shows the restored
	 * settings.
	 */
	private class BackupAppDataTask extends BackupAppDataAsyncTask {
		private final boolean iDeleteFileWhenEnds;
		
		/**
		 * delete_file_when_ends makes onPostExecute remove the task's file after the operation,
		 * whether it succeeded or not.
		 */
		BackupAppDataTask(File file, int operation, boolean delete_file_when_ends) {
			super(MainPreferencesFragment.this.getActivity(), file, operation);
			iDeleteFileWhenEnds = delete_file_when_ends;
		}

		BackupAppDataTask(File file, int operation) {
			this(file, operation, false);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Operation 1 is a backup, 2 is a restore
				Toast.makeText(MainPreferencesFragment.this.getActivity(), iOperation == BackupAppDataAsyncTask.BACKUP_DATA ?
					R.string.backup_done : R.string.restore_done, Toast.LENGTH_SHORT).show();
				if (iOperation == BackupAppDataAsyncTask.RESTORE_DATA)
					MainPreferencesFragment.this.getActivity().recreate();
			} else {
				Toast.makeText(MainPreferencesFragment.this.getActivity(), iOperation == BackupAppDataAsyncTask.BACKUP_DATA ?
					R.string.cant_complete_backup : R.string.cant_complete_restore, Toast.LENGTH_LONG).show();						
			}
			// The delete runs before the refresh, so the restore entry reflects the files left
			// afterwards.
			if (iDeleteFileWhenEnds) iFile.delete();
			showLastAppBackupTime();
		}		
	}

	/**
	 * Callback from LocalBackup.select once the user picks a backup; the restore starts only after
	 * the user confirms, and file is final so the listener can use it.
	 */
	public void onBackupSelected(final File file) {
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.restore_app_data_from_local_backup_confirmation));
		dialog.setTitle(R.string.warning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AsyncTaskUtilities.execute(new BackupAppDataTask(file, BackupAppDataAsyncTask.RESTORE_DATA));
			}					
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
		dialog.show();		
	}
	
	/**
	 * LocalBackup.select receives this fragment as its listener and reports the chosen file
	 * through onBackupSelected.
	 */
	private void onRestoreAppDataFromLocalBackupSelected() {
		if (Main.getInstance().canUseProFeatures())
			ApplicationPreferences.LocalBackup.select(getActivity(), this);
		else Main.showPremiumFeatureDialog(getActivity());
	}

	/**
	 * Dispatches on the preference key; keys that match nothing fall through with no effect.
	 * Returning false on every path leaves the framework's default click handling in place.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY.equals(preference.getKey())) onSetLocalBackupsFolderSelected();					
		else if (BACKUP_APP_DATA_KEY.equals(preference.getKey())) onBackupAppDataSelected();
		else if (RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY.equals(preference.getKey())) onRestoreAppDataFromLocalBackupSelected();
		else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "http://privacy.example/android-apps-privacy.html#user-data-policy");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener)null);				
			dialog.show();
		} else if (CHANGELOG_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener)null);				
			dialog.show();
		} else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener)null);				
			dialog.show();
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
			// The pre-increment makes taps 1 to 6 do nothing and the 7th trigger, if nothing has
			// been paid; the counter keeps growing, so the 14th tap triggers again. Taps still
			// count when already paid.
			if (++ iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0 &&
					! Main.getInstance().hasPayedFor())
				PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
		}
		return false;
	}
	
	/**
	 * Returning true lets the framework save the new value, and false keeps the old one. Each
	 * value is written here before the service call because the framework saves only after this
	 * listener returns.
	 */
	public boolean onPreferenceChange(Preference preference, Object new_value) {
		boolean change;
		if (ApplicationPreferences.MEMORY_RESIDENT_APP_KEY.equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(ApplicationPreferences.MEMORY_RESIDENT_APP_KEY, (Boolean)new_value);
			ResidentService.setRunState(getActivity());
			change = true;
		} else if (ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY.equals(preference.getKey())) {
			// Only turning the option on needs pro features; turning it off is always accepted.
			if ((Boolean)new_value && !Main.getInstance().canUseProFeatures()) {
				Main.showPremiumFeatureDialog(getActivity());
				change = false;
			} else {
				ApplicationPreferences.putBoolean(ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_KEY, (Boolean)new_value);
				BackupAppDataService.onSettingsChanged(getActivity());			
				change = true;
			}
		} else change = false;
		return change;
	}

	@Override
	public void onActivityResult(int request_code, int result_code, Intent data) {
		// Acts only on a successful result from the folder request. Choosing the folder that is
		// already set skips both the save and the refresh.
		if (result_code == Activity.RESULT_OK && request_code == FOLDER_SELECTION_ACTIVITY) {
			String folder = data.getStringExtra(FolderSelectionActivity.SELECTED_PATH);
			if (!ApplicationPreferences.getString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY,
					ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT).equals(folder)) {
				ApplicationPreferences.putString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, folder);
				showLocalBackupsFolderSummary();
				showLastAppBackupTime();
			}
		}
	}
}
