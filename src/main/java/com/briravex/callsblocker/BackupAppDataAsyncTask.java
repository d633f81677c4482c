/*
 * Backs up or restores app data on a background thread while holding the database lock taken
 * through EnhancedDatabase.acquireLock, which calls back onDatabaseLockAcquired. A backup saves
 * the preferences to a temp file, zips it with the database-folder files whose names start with
 * the database name, checks the zip and records the backup time. A restore checks the zip and
 * unpacks it into the parent of the files folder. During the restore this class is the per-entry
 * callback: it accepts and counts preference and database entries and loads the preferences entry
 * through ApplicationPreferences.restore. Both operations end by broadcasting
 * ACTION_OPERATION_ENDED with the operation and its result.
 */
package com.briravex.callsblocker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ZipFileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupAppDataAsyncTask extends AsyncTask<Void,Void,Boolean> implements EnhancedDatabase.OnDatabaseLockAcquiredCallback, ZipFileUtilities.OnWorkingWithEntryFile {
	public static final int BACKUP_DATA = 1;
	public static final int RESTORE_DATA = 2;

	public static final String EXTRA_OPERATION = "operation";
	public static final String EXTRA_RESULT = "result";
	
	public static final String ACTION_BACKUP_RESTORED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_RESTORED";
	public static final String ACTION_OPERATION_ENDED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_ENDED";
	
	/**
	 * Counts the accepted entries during an unpack; a restore succeeds only when at least two are
	 * accepted, for example the preferences entry and the main database.
	 */
	private int iRestoredFilesCount = 0;
	
	private final Context iContext;
	protected final File iFile;
	protected final int iOperation;
	
	public BackupAppDataAsyncTask(Context pContext, File pFile, int pOperation) {
		iContext = pContext;
		iFile = pFile;
		iOperation = pOperation;
	}
	
	public BackupAppDataAsyncTask(Context pContext, String pFile, int pOperation) {
		this(pContext, new File(pFile), pOperation);
	}
	
	protected Context getContext() {
		return (iContext);
	}
	
	private boolean onBackupRequired() throws Exception {
		// Holds the serialized preference map only until it is zipped; the finally block deletes
		// it whether or not the backup succeeds.
		File temp_preferences_file = File.createTempFile("preferences", null);
		File folder;
		boolean result;

		try {
			Map<String,String> files = new HashMap<String,String>();
			if (ApplicationPreferences.backup(getContext(), temp_preferences_file.getPath())) {
				// Entry names are paths relative to the app data folder, so a restore puts each
				// file back at the same place.
				files.put("files/preferences.xml", temp_preferences_file.getPath());
			} else throw new Exception("Can't backup preferences");
			folder = getContext().getDatabasePath(ApplicationDatabaseDriver.DATABASE_NAME).getParentFile();
			File[] database_files = folder.listFiles();
			if (database_files != null){
				for (File database_file : database_files)
					if (database_file.getName().startsWith(ApplicationDatabaseDriver.DATABASE_NAME)) {
						files.put(String.format("databases/%s", database_file.getName()), database_file.getPath());
					}
			}
			// The old archive is deleted and the parent folder created before the zip is written.
			iFile.delete();
			iFile.getParentFile().mkdirs();
			result = ZipFileUtilities.createZip(iFile.getPath(), files);
			if (result) result &= ZipFileUtilities.isValid(iFile);
			
			// The time is stored only after the new zip passes isValid; BackupAppDataService
			// schedules its next run from this value.
			if (result) ApplicationPreferences.putLong(ApplicationPreferences.LAST_APP_DATA_BACKUP_TIME_KEY, System.currentTimeMillis());
		} catch (Exception e) {
			LogUtilities.show(this, e);
			result = false;
		} finally {
			temp_preferences_file.delete();
		}
		return (result);
	}
	
	@Override
	public boolean onEntryFileLocated(String pPathName, String pEntry) {
		boolean result = true;
		// Returns true and counts the entry for the preferences entry, the exact database name or
		// the database name followed by "-"; any other entry gets false.
		if (pEntry.equals("files/preferences.xml")) iRestoredFilesCount++;
		else if (pEntry.equals(String.format("databases/%s", ApplicationDatabaseDriver.DATABASE_NAME))) iRestoredFilesCount++;
		else if (pEntry.startsWith(String.format("databases/%s-", ApplicationDatabaseDriver.DATABASE_NAME))) iRestoredFilesCount++;
		else result = false;
		return (result);
	}
	
	@Override
	public boolean onEntryFileRestored(String pPathName, String pEntry) {
		boolean result = true;
		// The unpacked preferences entry holds the serialized map written by
		// ApplicationPreferences.backup, so it is loaded through restore and then deleted.
		// Database entries need no further step and return true.
		if (pEntry.equals("files/preferences.xml")) {
			result = ApplicationPreferences.restore(getContext(), pPathName);
			new File(pPathName).delete();
		}
		return (result);
	}
	
	private boolean onRestoreRequired() {
		boolean result = ZipFileUtilities.isValid(iFile);
		// Unpacks into the parent of getFilesDir, so entry paths such as "files/..." and
		// "databases/..." resolve under that folder.
		if (result) result &= ZipFileUtilities.unpackZip(iFile.getPath(), getContext().getFilesDir().getParentFile().getPath(), this);
		if (result) result &= iRestoredFilesCount>=2;
		// This broadcast is sent whether or not the restore succeeded.
		getContext().sendBroadcast(new Intent(ACTION_BACKUP_RESTORED));
		return (result);
	}
	
	@Override
	public boolean onDatabaseLockAcquired() {
		try {
			if (iOperation == BACKUP_DATA) return (onBackupRequired());
			else if (iOperation == RESTORE_DATA) return (onRestoreRequired());
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return (false);
	}

	@Override
	protected Boolean doInBackground(Void... pParams) {
		long startTime = System.currentTimeMillis();
		// The result of acquireLock decides both the broadcast and the task result.
		boolean result = EnhancedDatabase.acquireLock(this);
		getContext().sendBroadcast(new Intent(ACTION_OPERATION_ENDED).putExtra(EXTRA_OPERATION, iOperation).putExtra(EXTRA_RESULT, result));
        LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - startTime));
        return result;
	}
	
	/**
	 * Lists the default preferences file in shared_prefs and every database-folder file starting
	 * with the database name; BackupAppDataService compares their modification times with the
	 * backup file's.
	 */
	public static List<File> getFiles(Context pContext) {
		List<File> result = new ArrayList<File>();
		File folder = new File(pContext.getFilesDir().getParentFile(), "shared_prefs");
		result.add(new File(folder, String.format("%s_preferences.xml", pContext.getPackageName())));
		folder = pContext.getDatabasePath(ApplicationDatabaseDriver.DATABASE_NAME).getParentFile();
		File[] files = folder.listFiles();
		if (files != null){
			for (File file : files)
				if (file.getName().startsWith(ApplicationDatabaseDriver.DATABASE_NAME))
					result.add(file);
		}
		return (result);
	}
}
