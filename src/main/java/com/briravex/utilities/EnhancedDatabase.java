package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One connection to an app database through SQLiteOpenHelper. Opening and every write hold one
 * lock shared by all databases of the app, so acquireLock can run work (a backup or restore that
 * copies the database files) while nothing is being written. The lock is reentrant: a write
 * made by that work on its own thread does not block.
 */
public abstract class EnhancedDatabase {
	public interface OnDatabaseLockAcquiredCallback {
		public boolean onDatabaseLockAcquired();
	}

	private static final Object DATABASES_LOCK = new Object();

	private final SQLiteOpenHelper iOpenHelper;
	private final boolean iCanWrite;
	private SQLiteDatabase iDatabase = null;

	public EnhancedDatabase(Context context, String name, int version, boolean can_write) {
		iCanWrite = can_write;
		iOpenHelper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase database) { onCreatingDatabase(database); }

			@Override
			public void onUpgrade(SQLiteDatabase database, int old_version, int new_version) { onUpgradingDatabase(database, old_version, new_version); }

			@Override
			public void onDowngrade(SQLiteDatabase database, int old_version, int new_version) { onDowngradingDatabase(database, old_version, new_version); }
		};
	}

	protected abstract void onCreatingDatabase(SQLiteDatabase database);

	protected abstract void onUpgradingDatabase(SQLiteDatabase database, int old_version, int new_version);

	protected abstract void onDowngradingDatabase(SQLiteDatabase database, int old_version, int new_version);

	public static boolean acquireLock(OnDatabaseLockAcquiredCallback callback) {
		synchronized (DATABASES_LOCK) {
			return callback.onDatabaseLockAcquired();
		}
	}

	/**
	 * Creates or upgrades the database when needed; throws when it cannot be opened.
	 */
	public void open() {
		synchronized (DATABASES_LOCK) {
			iDatabase = iCanWrite ? iOpenHelper.getWritableDatabase() : iOpenHelper.getReadableDatabase();
		}
	}

	public void close() {
		iOpenHelper.close();
		iDatabase = null;
	}

	public boolean isOpened() {
		return (iDatabase != null) && iDatabase.isOpen();
	}

	public boolean canWrite() {
		return iCanWrite;
	}

	/**
	 * The new row id, or -1 when the insert failed.
	 */
	public long add(String table, ContentValues values) {
		synchronized (DATABASES_LOCK) {
			return iDatabase.insert(table, null, values);
		}
	}

	/**
	 * The number of rows changed.
	 */
	public int update(String table, String where, String[] where_args, ContentValues values) {
		synchronized (DATABASES_LOCK) {
			return iDatabase.update(table, values, where, where_args);
		}
	}

	/**
	 * The number of rows deleted.
	 */
	public int delete(String table, String where, String[] where_args) {
		synchronized (DATABASES_LOCK) {
			return iDatabase.delete(table, where, where_args);
		}
	}

	/**
	 * The caller closes the cursor.
	 */
	public Cursor get(String table, String[] columns, String where, String[] where_args, String order_by) {
		return iDatabase.query(table, columns, where, where_args, null, null, order_by);
	}

	public int count(String table, String where, String[] where_args) {
		return (int) DatabaseUtils.queryNumEntries(iDatabase, table, where, where_args);
	}
}
