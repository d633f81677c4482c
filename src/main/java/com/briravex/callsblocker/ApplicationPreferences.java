/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, holds the
 * preference keys, the list-type values and defaults read from string resources, and saves the
 * whole preference map to a file or loads it back. initialize must run before anything else: it
 * stores the context that every accessor reads through getContext, fills the default fields, runs
 * the upgrade steps when the stored version is lower than the current one, and then writes the
 * current version. backup serializes the map from getAll as one object. restore reads that object
 * through a stream that resolves only a fixed list of class names, then replaces every preference
 * with its entries. LocalBackup builds the single backup file path from the folder preference.
 */
package com.briravex.callsblocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPreferences {
	public static final String LOCAL_BACKUPS_FOLDER_KEY = "local-backups-folder";
	public static final String LAST_APP_DATA_BACKUP_TIME_KEY = "last-app-data-backup-time";
	public static final String AUTOMATIC_APP_DATA_BACKUP_KEY = "automatic-app-data-backup";
	public static final String REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_KEY = "remove-rejected-calls-from-callslog";
	public static final String HIDE_APP_ICON_FROM_STATUSBAR_KEY = "hide-app-icon-from-statusbar";
	public static final String MEMORY_RESIDENT_APP_KEY = "memory-resident-app";
	public static final String PREVENT_SYSTEM_KILL_APP_KEY = "prevent-system-kill";
	public static final String NOTIFY_BLOCKED_CALLS_KEY = "notify-blocked-calls";
	public static final String LIST_TYPE_KEY = "list-type";
	public static final String BLOCKED_CALLS_COUNT_KEY = "blocked-calls-count";
	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	
	/**
	 * These are the values stored under LIST_TYPE_KEY; initializeConstants gathers them into
	 * LIST_TYPE_VALUES.
	 */
	public static final String BLACK_LIST = "black-list";
	public static final String WHITE_LIST = "white-list";
	public static final String BLOCK_ALL = "block-all";
	public static final String BLOCK_NONE = "block-none";

	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
	/**
	 * 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours; the product fits in int arithmetic
	 * before it is widened to long.
	 */
	public static final long LICENSE_GRACE_TIME = 3 * 60 * 60 * 1000;
	
	/**
	 * Set only by initialize, and read by every accessor through getContext, so initialize must be
	 * called before any get, put, backup or restore.
	 */
	private static Context iContext;
	private static final String VERSION_KEY = "version";
	/**
	 * initialize compares this with the stored value by exact float equality, and
	 * getPreferencesVersion reports it.
	 */
	private static final float VERSION_VALUE = 4.1f;
	
	/**
	 * These are not final and are filled by initializeConstants, so until initialize runs they
	 * keep Java defaults: false for the booleans and null for the strings and arrays.
	 */
	public static boolean AUTOMATIC_APP_DATA_BACKUP_DEFAULT;
	public static String LOCAL_BACKUPS_FOLDER_DEFAULT;
	public static boolean REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_DEFAULT;
	public static boolean HIDE_APP_ICON_FROM_STATUSBAR_DEFAULT;
	public static boolean MEMORY_RESIDENT_APP_DEFAULT;
	public static boolean PREVENT_SYSTEM_KILL_APP_DEFAULT;
	public static boolean NOTIFY_BLOCKED_CALLS_DEFAULT;
	public static String LIST_TYPE_DEFAULT;
	/**
	 * The three arrays are parallel: the same index in each gives a value, its description and its
	 * information text, in the order block-all, black-list, white-list, block-none.
	 */
	public static String[] LIST_TYPE_VALUES;
	public static String[] LIST_TYPE_DESCRIPTIONS;
	public static String[] LIST_TYPE_INFORMATIONS;
	
	/**
	 * restore accepts only these class names while deserializing. Number is listed because
	 * deserializing an Integer, Long or Float also resolves the descriptor of its superclass
	 * Number.
	 */
	private static final List<String> BACKUP_CLASS_NAMES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.util.LinkedHashSet",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
			"java.lang.Number", "java.lang.String");
	
	private static Context getContext() {
		return (iContext);
	}
	
	
	@SuppressLint("CommitPrefEdits")
	private static SharedPreferences.Editor upgrade(SharedPreferences pPreferences, float pVersion) {
		SharedPreferences.Editor preferences_editor = pPreferences.edit();
		
		if (pVersion<3f) {
			//remove removed preferences
			preferences_editor.remove("last-update-log-number").remove("last-update-log-time");
		}
		
		if (pVersion<4f) {
			String previous_backup_folder = Environment.getExternalStorageDirectory().getPath() + "/CallsBlocker";
			// This put is not yet committed, so getEligible below still reads the committed folder
			// value, or LOCAL_BACKUPS_FOLDER_DEFAULT (the same path) when the key is unset. That
			// default is filled only because initialize calls initializeConstants before upgrade.
			preferences_editor.putString(LOCAL_BACKUPS_FOLDER_KEY, previous_backup_folder);
			
			File previous_backup_file = new File(String.format("%s/data", previous_backup_folder));
			// An existing old "data" file is moved to the current backup file name; otherwise only
			// the old folder is created.
			if (previous_backup_file.exists()) {
				previous_backup_file.renameTo(LocalBackup.getEligible());
			} else previous_backup_file.getParentFile().mkdirs();
		}

		if (pVersion<4.1f) {
			preferences_editor.remove("cookies-consent-obtained");
		}
		
		return (preferences_editor);
	}
	
	/**
	 * Boolean.parseBoolean yields true only for the text "true", ignoring case, so any other
	 * resource text gives false.
	 */
	private static void initializeConstants() {
		Context context = getContext();
		LOCAL_BACKUPS_FOLDER_DEFAULT = Environment.getExternalStorageDirectory().getPath() + "/CallsBlocker";
		AUTOMATIC_APP_DATA_BACKUP_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatic_app_data_backup_default));
		REMOVE_REJECTED_CALLS_FROM_CALLS_LOG_DEFAULT = Boolean.parseBoolean(context.getString(R.string.remove_rejected_calls_from_callslog_default));
		NOTIFY_BLOCKED_CALLS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.notify_blocked_calls_default));
		MEMORY_RESIDENT_APP_DEFAULT = Boolean.parseBoolean(context.getString(R.string.memory_resident_app_default));
		PREVENT_SYSTEM_KILL_APP_DEFAULT = Boolean.parseBoolean(context.getString(R.string.prevent_system_kill_default));
		HIDE_APP_ICON_FROM_STATUSBAR_DEFAULT = Boolean.parseBoolean(context.getString(R.string.hide_app_icon_from_statusbar_default));
		LIST_TYPE_DEFAULT = context.getString(R.string.list_type_default);
		LIST_TYPE_VALUES = new String[] { BLOCK_ALL, BLACK_LIST, WHITE_LIST, BLOCK_NONE };
		LIST_TYPE_DESCRIPTIONS = new String[] { context.getString(R.string.block_all), context.getString(R.string.blacklist), context.getString(R.string.whitelist), context.getString(R.string.block_none) };
		LIST_TYPE_INFORMATIONS = new String[] { context.getString(R.string.block_all_info), context.getString(R.string.blacklist_info), context.getString(R.string.whitelist_info), context.getString(R.string.block_none_info)};
	}
	
	/**
	 * The order matters: the context is stored first, the constants are loaded next, and only then
	 * can upgrade, which needs LOCAL_BACKUPS_FOLDER_DEFAULT, run.
	 */
	public static void initialize(Context pContext) {
		iContext = pContext;
		SharedPreferences preferences = getPreferences();
		initializeConstants();
		// A missing key reads as 0f, so a fresh install runs every upgrade step.
		if (preferences.getFloat(VERSION_KEY,0f) != VERSION_VALUE) {
			SharedPreferences.Editor preferences_editor = null;
    		// A stored version above the current one skips upgrade and leaves the editor null; the
    		// next line then supplies a plain editor, so the version is simply overwritten.
    		if (preferences.getFloat(VERSION_KEY,0f) < VERSION_VALUE)
    			preferences_editor = upgrade(preferences, preferences.getFloat(VERSION_KEY, 0f));
    		if (preferences_editor == null) preferences_editor = preferences.edit();
    		preferences_editor.putFloat(VERSION_KEY, VERSION_VALUE);
    		preferences_editor.commit();
    	}
	}
	
	public static SharedPreferences getPreferences() {
		return (PreferenceManager.getDefaultSharedPreferences(getContext()));
	}
	
	public static boolean getBoolean(String pKey, boolean pDefaultValue) {
		return (getPreferences().getBoolean(pKey, pDefaultValue));
	}
	
	/**
	 * Reads the value and then removes the key with a synchronous commit, so a second call returns
	 * the default. The other getOneTime methods work the same way.
	 */
	public static boolean getOneTimeBoolean(String pKey, boolean pDefaultValue) {
		boolean value = getBoolean(pKey, pDefaultValue);
		getPreferences().edit().remove(pKey).commit();
		return(value);
	}
	
	/**
	 * Each put commits at once and blocks until the write ends, so setting several keys means one
	 * disk write per key.
	 */
	public static void putBoolean(String pKey, boolean pValue) {
		getPreferences().edit().putBoolean(pKey, pValue).commit();
	}
	
	public static int getInteger(String pKey, int pDefaultValue) {
		return (getPreferences().getInt(pKey, pDefaultValue));
	}

	public static int getOneTimeInteger(String pKey, int pDefaultValue) {
		int value = getInteger(pKey, pDefaultValue);
		getPreferences().edit().remove(pKey).commit();
		return(value);
	}

	public static void putInteger(String pKey, int pValue) {
		getPreferences().edit().putInt(pKey, pValue).commit();
	}
	
	public static long getLong(String pKey, long pDefaultValue) {
		return (getPreferences().getLong(pKey, pDefaultValue));
	}

	public static long getOneTimeLong(String pKey, long pDefaultValue) {
		long value = getLong(pKey, pDefaultValue);
		getPreferences().edit().remove(pKey).commit();
		return(value);
	}

	public static void putLong(String pKey, long pValue) {
		getPreferences().edit().putLong(pKey, pValue).commit();
	}
	
	public static String getString(String pKey, String pDefaultValue) {
		return (getPreferences().getString(pKey, pDefaultValue));
	}
	
	public static String getOneTimeString(String pKey, String pDefaultValue) {
		String value = getString(pKey, pDefaultValue);
		getPreferences().edit().remove(pKey).commit();
		return(value);
	}
	
	public static void putString(String pKey, String pValue) {
		getPreferences().edit().putString(pKey, pValue).commit();
	}
	
	public static Set<String> getStrings(String pKey, Set<String> pDefaultValues) {
		return (getPreferences().getStringSet(pKey, pDefaultValues));
	}
	
	public static Set<String> getOneTimeStrings(String pKey, Set<String> pDefaultValues) {
		Set<String> value = getStrings(pKey, pDefaultValues);
		getPreferences().edit().remove(pKey).commit();
		return(value);
	}
	
	public static void putStrings(String pKey, Set<String> pValue) {
		getPreferences().edit().putStringSet(pKey, pValue).commit();
	}
	
	public static float getFloat(String pKey, float pDefaultValue) {
		return (getPreferences().getFloat(pKey, pDefaultValue));
	}
	
	public static float getOneTimeFloat(String pKey, float pDefaultValue) {
		float value = getFloat(pKey, pDefaultValue);
		getPreferences().edit().remove(pKey).commit();
		return(value);
	}
	
	public static void putFloat(String pKey, float pValue) {
		getPreferences().edit().putFloat(pKey, pValue).commit();
	}
	
	public static boolean hasKey(String pKey) {
		return (getPreferences().contains(pKey));
	}
	
	public static void removeKey(String pKey) {
		getPreferences().edit().remove(pKey).commit();
	}
	
	/**
	 * Returns true once writeObject has written the map returned by getAll; a failure to open or
	 * write the file is logged and leaves the result false.
	 */
	public static boolean backup(Context pContext, String pFileName) {
		boolean result = false;
		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(new File(pFileName)));
		    if (objectOutputStream != null) {
		        try {
		        	objectOutputStream.writeObject(getPreferences().getAll());
					result = true;
				} catch (Exception e) {
					LogUtilities.show(ApplicationPreferences.class, e);
				} finally {
					objectOutputStream.flush();
					objectOutputStream.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
		}
		return (result);
	}
	
	@SuppressWarnings({ "unchecked", "resource" })
	public static boolean restore(Context pContext, String pFileName) {
		boolean result = false;
		try {
			FileInputStream fileInputStream = new FileInputStream(new File(pFileName));
			ObjectInputStream objectInputStream;
			try {
				objectInputStream = new ObjectInputStream(fileInputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass pClass) throws IOException, ClassNotFoundException {
						// Throws before super.resolveClass loads a class whose name is outside
						// BACKUP_CLASS_NAMES. The outer catch logs the exception and restore
						// returns false.
						if (!BACKUP_CLASS_NAMES.contains(pClass.getName())) throw new InvalidClassException(pClass.getName(), "Unexpected class in backup file");
						return (super.resolveClass(pClass));
					}
				};
			} catch (IOException e) {
				// A file without a valid stream header is closed before the error is logged.
				fileInputStream.close();
				// Rethrown so that the outer catch logs it and restore returns false.
				throw e;
			}
			if (objectInputStream != null) {
		        try {
		        	SharedPreferences.Editor preferencesEditor = getPreferences().edit();
		        	// SharedPreferences applies clear before the puts at commit, so keys missing
		        	// from the file are dropped and the file's entries replace all the current
		        	// ones.
		        	preferencesEditor.clear();
		        	
		        	Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();
		        	
		        	for (Map.Entry<String, ?> entry : entries.entrySet()) {
			            Object value = entry.getValue();
			            String key = entry.getKey();
			            // Each value is put with the setter for its runtime type; values of any
			            // other type are skipped, and a Set is stored as a string set.
			            if (value instanceof Boolean) preferencesEditor.putBoolean(key, ((Boolean)value).booleanValue());
			            else if (value instanceof Integer) preferencesEditor.putInt(key, ((Integer)value).intValue());
			            else if (value instanceof Long) preferencesEditor.putLong(key, ((Long)value).longValue());
			            else if (value instanceof String) preferencesEditor.putString(key, ((String)value));
			            else if (value instanceof Float) preferencesEditor.putFloat(key, ((Float)value).floatValue());
			            else if (value instanceof Set<?>) preferencesEditor.putStringSet(key, (Set<String>)value);
			        }
		        	
		        	preferencesEditor.commit();
		        	result = true;
				} catch (Exception e) {
					LogUtilities.show(ApplicationPreferences.class, e);
				} finally {
					objectInputStream.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
		}
		return (result);
	}
	
	public static String getPreferencesVersion(Context pContext) {
		// Gives the stored version as text, for example "4.1", and gives the current version when
		// the key is missing.
		return (Float.toString(getPreferences().getFloat(VERSION_KEY,VERSION_VALUE)));
	}
	
	/**
	 * Every backup goes to one fixed file name inside the folder held in LOCAL_BACKUPS_FOLDER_KEY,
	 * so each new backup replaces the last.
	 */
	public static class LocalBackup {
		private static final String LOCAL_BACKUPS_FOLDER_FILENAME = "calls-blocker.bin";
		
		public static File getEligible() {
			// With the folder preference set to F, the result is F/calls-blocker.bin; the default
			// folder is used when the key is unset.
			return (new File(String.format("%s/%s", getString(LOCAL_BACKUPS_FOLDER_KEY, LOCAL_BACKUPS_FOLDER_DEFAULT), LOCAL_BACKUPS_FOLDER_FILENAME)));
		}
		
		public static File getLastBackup() {
			File result = getEligible();
			// Null means there is no backup yet; BackupAppDataService treats that as a reason to
			// back up.
			if (!result.exists()) result = null;
			return (result);
		}
		
		public interface OnBackupSelectedListener {
			void onBackupSelected(File pBackupFile);
		}
		
		public static void select(final Activity pActivity, final OnBackupSelectedListener pListener) {
			// Hands the eligible file to the listener at once.
			pListener.onBackupSelected(getEligible());
		}
	}
}
