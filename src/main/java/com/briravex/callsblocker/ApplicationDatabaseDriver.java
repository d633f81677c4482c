/*
 * Stores the blocking rules, the log of calls and the numbers the user marked as known in one
 * SQLite file. Each rule has a value and a type code, and some rules also carry a contact name.
 * The Database inner class owns the schema. It creates all three tables at version 5 and upgrades
 * older files step by step, and it exposes protected row operations over EnhancedDatabase's add,
 * update, delete, get and count. The Numbers, Calls and KnownNumbers helpers wrap those operations
 * for callers that hold a handle from open(). A caller is expected to open a handle, use the
 * helpers and then close it.
 */
package com.briravex.callsblocker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;

/**
 * Every open() call creates its own Database. The Numbers, Calls and KnownNumbers helpers take
 * that handle and return ID_ERROR, false, null or 0 instead of throwing.
 */
public class ApplicationDatabaseDriver {
	public static final String DATABASE_NAME = "application.db";
	/**
	 * Raising this makes EnhancedDatabase call onUpgradingDatabase with the old number, so every
	 * new step needs its own oldVersion check there.
	 */
	private static final int DATABASE_VERSION = 5;
	
	public static final String NUMBERS_TABLE = "numbers";
	public static final String NUMBER_ID = "_id";
	public static final String NUMBER_VALUE = "number";
	public static final String NUMBER_TYPE = "number_type";
	public static final String NUMBER_CONTACT_NAME = "contact_name";

	/**
	 * Column indexes into cursors from getNumbers; they hold only because get passes a null column
	 * list and the CREATE TABLE order is id, value, type, contact name.
	 */
	public static final int NUMBER_ID_ORDER = 0;
	public static final int NUMBER_VALUE_ORDER = 1;
	public static final int NUMBER_TYPE_ORDER = 2;
	public static final int NUMBER_CONTACT_NAME_ORDER = 3;

	/**
	 * Rule kinds kept in the number_type column: 1 to 3 refer to contacts or groups, 11 to 14
	 * match the number exactly or by part, and 21 and 22 match hidden or unknown callers.
	 */
	public static final int NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID = 1;
	public static final int NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID = 2;
	public static final int NUMBER_TYPE_IS_GROUP_NAME = 3;
	public static final int NUMBER_TYPE_IS_PHONE_NUMBER_EXACT = 11;
	public static final int NUMBER_TYPE_IS_PHONE_NUMBER_START = 12;
	public static final int NUMBER_TYPE_IS_PHONE_NUMBER_END = 13;
	public static final int NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL = 14;
	public static final int NUMBER_TYPE_IS_HIDDEN_NUMBER = 21;
	public static final int NUMBER_TYPE_IS_UNKNOWN_NUMBER = 22;

	public static final String CALLS_TABLE = "calls";
	public static final String CALL_ID = "_id";
	public static final String CALL_NUMBER = "number";
	public static final String CALL_START_TIME = "start_time";

	public static final int CALL_ID_ORDER = 0;
	public static final int CALL_NUMBER_ORDER = 1;
	public static final int CALL_START_TIME_ORDER = 2;

	public static final String KNOWN_NUMBERS_TABLE = "known_numbers";
	public static final String KNOWN_NUMBER_ID = "_id";
	public static final String KNOWN_NUMBER_VALUE = "number";

	/**
	 * Returned by every add helper when the handle is null, cannot write, or the insert throws.
	 */
	public static final int ID_ERROR = -1;

	private final Context iContext;

	/**
	 * Inner class instances tied to this driver; they keep no state and take the handle as their
	 * first argument.
	 */
	public final Numbers Numbers = new Numbers();
	public final Calls Calls = new Calls();
	public final KnownNumbers KnownNumbers = new KnownNumbers();

	public ApplicationDatabaseDriver(Context context) {
		iContext = context;
	}
	
	private Context getContext() {
		return iContext; 
	}

	private ApplicationDatabaseDriver getApplicationDatabaseDriver() {
		return this; 
	}

    /**
     * Returns null when the file cannot be opened; the caller must close a non-null handle, for
     * example in a finally block.
     */
    public Database open(boolean can_write) {
        Database db = null;
        try {
            db = new Database(getContext(), can_write);
            db.open();
        } catch (Exception e) {
			LogUtilities.show(this, e);
			db = null;
        }
        return db;
    }

	/**
	 * A single open connection, read-only or writable as chosen in open(), together with the
	 * schema callbacks.
	 */
	public class Database extends EnhancedDatabase {
    Database(Context context, boolean can_write) {
        super(context, DATABASE_NAME, DATABASE_VERSION, can_write);
    }

    /**
     * Builds all three tables at the current schema directly, so a new install never goes through
     * onUpgradingDatabase.
     */
    @Override
    protected void onCreatingDatabase(SQLiteDatabase db) {
		LogUtilities.show(this, "Creating database");
    	db.execSQL(String.format(
    			"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s TEXT)",
    			NUMBERS_TABLE,
    			NUMBER_ID,
    			NUMBER_VALUE,
    			NUMBER_TYPE,
    			NUMBER_CONTACT_NAME
    	));
    	db.execSQL(String.format(
    			"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER)",
    			CALLS_TABLE,
    			CALL_ID,
    			CALL_NUMBER,
    			CALL_START_TIME
    	));
    	db.execSQL(String.format(
    			"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT)",
    			KNOWN_NUMBERS_TABLE,
    			KNOWN_NUMBER_ID,
    			KNOWN_NUMBER_VALUE
    	));
		LogUtilities.show(this, "Database created");
    }

    @Override
    protected void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) { }

    /**
     * The checks are separate ifs rather than else-ifs, so a file at version 2 runs the steps for
     * 3, 4 and 5 in turn.
     */
    @Override
    protected void onUpgradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Version 1 files lack the calls table.
    	if (oldVersion < 2) {
			db.execSQL(String.format(
					"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER)",
					CALLS_TABLE,
					CALL_ID,
					CALL_NUMBER,
					CALL_START_TIME
			));
    	}

		// Moves the old phone rule codes 2, 3 and 4 to 11, 12 and 13. This must only touch
		// pre-version-3 data, because codes 2 and 3 now mean local contact reference and group
		// name.
		if (oldVersion < 3) {
			db.execSQL(String.format(
				"UPDATE %s SET %s = %d WHERE %s = 2",
					NUMBERS_TABLE, NUMBER_TYPE, NUMBER_TYPE_IS_PHONE_NUMBER_EXACT, NUMBER_TYPE));
			db.execSQL(String.format(
				"UPDATE %s SET %s = %d WHERE %s = 3",
					NUMBERS_TABLE, NUMBER_TYPE, NUMBER_TYPE_IS_PHONE_NUMBER_START, NUMBER_TYPE));
			db.execSQL(String.format(
				"UPDATE %s SET %s = %d WHERE %s = 4",
					NUMBERS_TABLE, NUMBER_TYPE, NUMBER_TYPE_IS_PHONE_NUMBER_END, NUMBER_TYPE));
		}

		// Runs after the remap above, so an old type 2 row with an empty value becomes 11 and then
		// 21, a hidden number rule.
		if (oldVersion < 4) {
			db.execSQL(String.format(
					"UPDATE %s SET %s = %d WHERE %s = 11 AND %s = ''",
					NUMBERS_TABLE, NUMBER_TYPE, NUMBER_TYPE_IS_HIDDEN_NUMBER, NUMBER_TYPE, NUMBER_VALUE));
		}

		// Version 5 adds the numbers the user marked as known in the after-call prompt.
		if (oldVersion < 5) {
			db.execSQL(String.format(
					"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT)",
					KNOWN_NUMBERS_TABLE,
					KNOWN_NUMBER_ID,
					KNOWN_NUMBER_VALUE
			));
		}
    }

    protected long addNumber(ContentValues values) throws Exception { return add(NUMBERS_TABLE, values); }

    protected boolean updateNumber(long id, ContentValues values) throws Exception {
        // True only when at least one row was changed; an unknown id gives false.
        return update(NUMBERS_TABLE, String.format("%s=?", NUMBER_ID), new String[] {Long.toString(id)}, values) != 0;
    }

    protected boolean deleteNumber(long id) throws Exception {
        return delete(NUMBERS_TABLE, String.format("%s=?", NUMBER_ID), new String[] {Long.toString(id)}) != 0;
    }

	protected Cursor getNumbers(String whereClause, String[] whereArgs) throws Exception {
		return get(NUMBERS_TABLE, null, whereClause, whereArgs, null);
	}

    protected long addCall(ContentValues values) throws Exception { return add(CALLS_TABLE, values); }

    protected boolean deleteCall(long id) throws Exception {
        return delete(CALLS_TABLE, String.format("%s=?", CALL_ID), new String[] {Long.toString(id)}) != 0;
    }

	protected Cursor getCalls(String whereClause, String[] whereArgs, String orderBy) throws Exception {
		return get(CALLS_TABLE, null, whereClause, whereArgs, orderBy);
	}

	protected int countCalls(String whereClause, String[] whereArgs) throws Exception {
		return count(CALLS_TABLE, whereClause, whereArgs);
	}

    protected long addKnownNumber(ContentValues values) throws Exception { return add(KNOWN_NUMBERS_TABLE, values); }

	protected int countKnownNumbers(String whereClause, String[] whereArgs) throws Exception {
		return count(KNOWN_NUMBERS_TABLE, whereClause, whereArgs);
	}

	/**
	 * Swallows close failures so callers can close in a finally block without their own try.
	 */
	@Override
    public void close() {
        try {
            super.close();
        } catch (Exception e) {
			LogUtilities.show(this, e);
        }
    }

	/**
	 * Goes through the helper because inside this inner class this refers to the Database, not the
	 * driver.
	 */
	public ApplicationDatabaseDriver getOwner() { return getApplicationDatabaseDriver(); }
}

	public class Numbers {
		/**
		 * Matches the value and the type together, so the same number stored under another type
		 * does not count.
		 */
		public boolean exists(Database database, String number, int type) {
			try {
				if (database != null && database.isOpened()) {
					Cursor cursor = get(database, number, type);
					if (cursor != null) {
						try {
							return cursor.getCount() != 0;
						} catch (Exception e) {
							LogUtilities.show(this, e);
						} finally {
							// The cursor is closed even when the count has already been returned.
							cursor.close();
						}
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		/**
		 * The where text is passed to the query with params bound to its ? placeholders, in order.
		 */
		public boolean exists(Database database, String where, String[] params) {
			try {
				if (database != null && database.isOpened()) {
					Cursor cursor = get(database, where, params);
					if (cursor != null) {
						try {
							return cursor.getCount() != 0;
						} catch (Exception e) {
							LogUtilities.show(this, e);
						} finally {
							cursor.close();
						}
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		/**
		 * A null value or contact is stored as an empty string; hidden-number rules are identified
		 * elsewhere by that empty value.
		 */
		public long add(Database database, String value, int type, String contact) {
			try {
				if (database != null && database.canWrite()) {
					ContentValues values = new ContentValues();
					values.put(NUMBER_VALUE, value == null ? "" : value);
					values.put(NUMBER_TYPE, type);
					values.put(NUMBER_CONTACT_NAME, contact == null ? "" : contact);
					return database.addNumber(values);
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return ID_ERROR;
		}

		public long add(Database database, String value, int type) {
			return add(database, value, type, null);
		}

		/**
		 * Changes only the contact name; a null name clears it to an empty string.
		 */
		public boolean update(Database database, long id, String contact) {
			try {
				if (database != null && database.canWrite()) {
					ContentValues values = new ContentValues();
					values.put(NUMBER_CONTACT_NAME, contact == null ? "" : contact);
					return database.updateNumber(id, values);
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		public boolean update(Database database, long id, String value, int type, String contact) {
			try {
				if (database != null && database.canWrite()) {
					ContentValues values = new ContentValues();
					values.put(NUMBER_VALUE, value == null ? "" : value);
					values.put(NUMBER_TYPE, type);
					// Unlike value, a null contact leaves the stored name unchanged instead of
					// blanking it.
					if (contact != null) values.put(NUMBER_CONTACT_NAME, contact);
					return database.updateNumber(id, values);
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		public boolean remove(Database database, long id) {
			try {
				// A read-only handle returns false without touching the table.
				if (database != null && database.canWrite()) return database.deleteNumber(id);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		/**
		 * The returned cursor holds every rule and belongs to the caller, who must close it; null
		 * means no open handle or a failed query.
		 */
		public Cursor get(Database database) {
			Cursor cursor = null;
			if (database != null) {
				try {
					if (database.isOpened()) cursor = database.getNumbers(null, null);
				} catch (Exception e) {
					LogUtilities.show(this, e);
				}
			}
			return cursor;
		}

		public Cursor get(Database database, String where, String[] params) {
			try {
				if (database != null && database.isOpened()) return database.getNumbers(where, params);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return null;
		}

		/**
		 * For example, value "123" and type 11 query with the arguments "123" and "11".
		 */
		public Cursor get(Database database, String value, int type) {
			return get(
					database,
					String.format("%s=? AND %s=?", NUMBER_VALUE, NUMBER_TYPE),
					new String[] {value, Integer.toString(type)});
		}
	}

	public class Calls {
		/**
		 * The time goes into the INTEGER start_time column unchanged; a null number is stored as
		 * an empty string.
		 */
		public long add(Database database, String number, long time) {
			try {
				if (database != null && database.canWrite()) {
					ContentValues values = new ContentValues();
					values.put(CALL_NUMBER, number == null ? "" : number);
					values.put(CALL_START_TIME, time);
					return database.addCall(values);
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return ID_ERROR;
		}

		public boolean remove(Database database, long id) {
			try {
				if (database != null && database.canWrite()) return database.deleteCall(id);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		/**
		 * orderBy is passed through as an SQL ORDER BY clause, for example "start_time DESC"; null
		 * leaves the order to SQLite.
		 */
		public Cursor get(Database database, String orderBy) {
			Cursor cursor = null;
			if (database != null) {
				try {
					if (database.isOpened()) cursor = database.getCalls(null, null, orderBy);
				} catch (Exception e) {
					LogUtilities.show(this, e);
				}
			}
			return cursor;
		}

		/**
		 * Zero also comes back on a null handle or an error, so it cannot be told apart from an
		 * empty log.
		 */
		public int count(Database database) {
			try {
				if (database != null && database.isOpened()) return database.countCalls(null, null);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return 0;
		}
	}

	public class KnownNumbers {
		/**
		 * Returns false for a null or closed handle or on any error, like Numbers.exists.
		 */
		public boolean exists(Database database, String number) {
			// Counts matching rows instead of opening a cursor, so there is nothing to close.
			try {
				if (database != null && database.isOpened())
					return database.countKnownNumbers(String.format("%s=?", KNOWN_NUMBER_VALUE), new String[] {number}) != 0;
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		/**
		 * A null number is stored as an empty string, and the same number can be added more than
		 * once since the value column has no unique constraint.
		 */
		public long add(Database database, String number) {
			try {
				if (database != null && database.canWrite()) {
					ContentValues values = new ContentValues();
					values.put(KNOWN_NUMBER_VALUE, number == null ? "" : number);
					return database.addKnownNumber(values);
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return ID_ERROR;
		}
	}
}
