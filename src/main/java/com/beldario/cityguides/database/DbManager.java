/*
 * Serves as the base for one table in a SQLite file: subclasses give the table name and create
 * statement, and each helper here runs against that name on the shared db handle. Every
 * constructor opens the file writable at once, so SQLiteOpenHelper may call onCreate or onUpgrade
 * during construction. Creation and the markers upgrade act only when the file is user_db.sqlite.
 * Reads return either a Cursor the caller closes or a SparseArray of row maps keyed 0, 1, 2 in
 * result order.
 */
package com.beldario.cityguides.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides.helper.FlurryUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {
	/**
	 * Null after closeDatabase until initDatabase reopens it; insert, delete, update, select and
	 * the cursor helpers use it without a null check.
	 */
	public SQLiteDatabase db = null;
	Context context;
	/**
	 * Used by the two-argument constructors; the user_db.sqlite tables shown pass 5 instead.
	 */
	static final int MY_DB_VER = 1;
	String LOG_TAG = "DbManager";
	String dbName = "";
	/**
	 * Only insert uses these locks, and it takes the shared read lock, so inserts on the same
	 * instance do not block one another.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();

	public DbManager(Context context, String name, int dbVer) {
		super(context, name, null, dbVer);
		// Set before getWritableDatabase, because that call may run onCreate or onUpgrade, which
		// branch on dbName.
		dbName = name;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = getWritableDatabase();
	}

	/**
	 * Chosen over the Context overload when a DbContext is passed, so the open goes through its
	 * logging.
	 */
	public DbManager(DbContext context, String name, int dbVer) {
		super(context, name, null, dbVer);
		dbName = name;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = getWritableDatabase();
	}

	public DbManager(Context context, String name) {
		this(context, name, MY_DB_VER);
	}

	public DbManager(DbContext context, String name) {
		this(context, name, MY_DB_VER);
	}

	public abstract String getTableName();

	public abstract String getCreateTable();

	@Override
	public void onCreate(SQLiteDatabase db) {
		// For any other file name onCreate does nothing. onCreate runs only when the file is first
		// created, so tables of later helpers on the same file are added through isTableExists or
		// createTableIfNotExists.
		if (dbName.equals("user_db.sqlite")) {
			db.execSQL(getCreateTable());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = "
				+ oldVersion + ", new version = " + newVersion);

		// добавление колонки при обновлении БД используя метод ALTER TABLE.
		if (dbName.equals("user_db.sqlite")) {
			// Only a file at version 4 gets app_id added to markers; for example, upgrading from 1
			// to 5 skips this step.
			if (oldVersion == 4) {
				Log.d(LOG_TAG, "Alter table call");
				db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
			}
		}	// end if dbName
	}	// end onUpgrade

	/**
	 * Reopens only after closeDatabase has set db to null; an open handle is kept.
	 */
	public void initDatabase() {
		if (db == null) {
			db = this.getWritableDatabase();
		}
	}

	public void closeDatabase() {
		if (db != null) {
			Log.d(LOG_TAG, "Закрыли DB");
			db.close();
			db = null;
		}
	}

	public String getDropTable() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}

	/**
	 * Returns the new row id, or -1 when any exception is raised; the exception is logged and not
	 * rethrown.
	 */
	public long insert(ContentValues initialValues, String nullColumnHack) {
		long res = -1;

		readLock.lock();
		try {
			res = db.insert(getTableName(), nullColumnHack, initialValues);
		} catch (SQLiteException e) {
			Log.d(LOG_TAG, "SQLiteException= " + e);
		} catch (Exception e) {
			Log.d(LOG_TAG, "1 Exception= " + e);
		} finally {
			readLock.unlock();
		}

		return res;
	}

	public long insert(ContentValues initialValues) {
		return insert(initialValues, null);
	}

	/**
	 * Looks the table name up in sqlite_master. When it is missing, it calls onCreate, which
	 * creates the table only for user_db.sqlite, and it still returns false.
	 */
	public boolean isTableExists() {
		if (db == null)
			return false;
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		// таблицы нет - пытаемся её создать
		onCreate(db);
		return false;
	}

	private boolean isTableExistsWithoutCreating(SQLiteDatabase dbIn) {
		if (dbIn == null)
			return false;
		Cursor cursor = dbIn.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	public boolean isTableExistsWithoutCreating() {
		return isTableExistsWithoutCreating(db);
	}

	/**
	 * Same lookup as isTableExists but with no result; db must be open, since it is not
	 * null-checked here.
	 */
	public void createTableIfNotExists() {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return;
			}
			cursor.close();
		}

		onCreate(db);
	}

	public int delete() {
		// A null where clause deletes every row; the return value is the number of rows removed.
		return delete(null, null);
	}

	public int delete(String where, String[] whereArgs) {
		return db.delete(getTableName(), where, whereArgs);
	}

	/**
	 * Any exception is logged and swallowed, and the count of changed rows is discarded.
	 */
	public void update(ContentValues initialValues, String where, String[] whereArgs) {
		try {
			db.update(getTableName(), initialValues, where, whereArgs);
		} catch (Exception e) {
			Log.d(LOG_TAG, "2 Exception= " + e);
		}
	}

	/**
	 * Example: two matching rows give keys 0 and 1, each mapping every requested column name to
	 * its value as a string. columns must be non-null, because the loop reads its length. On
	 * SQLiteException or IllegalArgumentException, the failure is sent to FlurryUtil and the rows
	 * added before it are returned, possibly none.
	 */
	public SparseArray<HashMap<String, String>> select(String[] columns, String where, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
		SparseArray<HashMap<String, String>> routeRes = new SparseArray<HashMap<String, String>>();
		try {
			Cursor cur = db.query(getTableName(), columns, where, whereArgs, groupBy, having, orderBy, limit);

			if (cur != null) {
				if (cur.moveToFirst()) {
					int i = 0;
					do {
						HashMap<String, String> pointData = new HashMap<String, String>();
						for (int j = 0; j < columns.length; j++) {
							pointData.put(columns[j], cur.getString(cur.getColumnIndex(columns[j])));
						}
						routeRes.put(i, pointData);
						i++;
					} while (cur.moveToNext());
				}
				cur.close();
			}
		} catch (SQLiteException e) {
			Log.d(LOG_TAG, "SQLiteException select");
			Map<String, String> msg = new HashMap<String, String>();
			msg.put("SQLiteException", "select (" + dbName + ", " + getTableName() + ", " + where);
			FlurryUtil.logEvent("db manager", msg);
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, "IllegalArgumentException select");
			Map<String, String> msg = new HashMap<String, String>();
			msg.put("IllegalArgumentException", "select (" + dbName + ", " + getTableName() + ", " + where);
			FlurryUtil.logEvent("db manager", msg);
		}
		return routeRes;
	}

	/**
	 * Opens a separate in-memory database, independent of db, and concatenates each row of
	 * sqlite_version(); the single row yields the library version string.
	 */
	public String getSqliteVersion() {
		String result = "";
		SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		Cursor cursor = sqLiteDatabase.rawQuery(
				"select sqlite_version() AS sqlite_version", null);
		while (cursor.moveToNext()) {
			result += cursor.getString(0);
		}
		cursor.close();
		sqLiteDatabase.close();
		return result;
	}

	public Cursor selectCursor(String[] columns) {
		return selectCursor(columns, null);
	}

	public Cursor selectCursor(String[] columns, String orderBy) {
		return selectCursor(columns, null, null, orderBy, null);
	}

	/**
	 * The caller owns the returned Cursor and must close it.
	 */
	public Cursor selectCursor(String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
		return db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs) {
		return select(columns, selection, selectionArgs, null, null, null, null);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return select(columns, selection, selectionArgs, null, null, orderBy, null);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns) {
		return select(columns, null, null, null, null, null, null);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
		return select(columns, null, null, null, null, orderBy, null);
	}

	/**
	 * Reads the schema version stored in the open file, which SQLiteOpenHelper compares on its
	 * next open to decide on onUpgrade.
	 */
	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	/**
	 * These wrappers do nothing when db is closed; the usual order is beginTransaction,
	 * setTransactionSuccessful, then endTransaction in a finally block.
	 */
	public boolean inTransaction() {
		if (db == null) {
			return false;
		}
		return db.inTransaction();
	}

	public void endTransaction() {
		if (db != null) {
			db.endTransaction();
		}
	}

	public void beginTransaction() {
		if (db != null) {
			db.beginTransaction();
		}
	}

	public void setTransactionSuccessful() {
		if (db != null) {
			db.setTransactionSuccessful();
		}
	}

}
