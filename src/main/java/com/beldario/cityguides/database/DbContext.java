/*
 * Wraps an Android Context so that each database opened through it logs its name first. The
 * four-argument open drops the error handler and routes into the three-argument open, so both
 * overloads reach the same log line and the base context.
 */
package com.beldario.cityguides.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Context wrapper that logs database opening.
 */
public class DbContext extends ContextWrapper {
	private final static String TAG = "DbContext";

	public DbContext(Context base) {
		super(base);
		Log.d(TAG, "Constructor called");
	}

	/**
	 * Delegates to openOrCreateDatabase(String name, int mode, CursorFactory factory),
	 * ignoring the error handler.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
	                                           SQLiteDatabase.CursorFactory factory,
	                                           DatabaseErrorHandler errorHandler) {
		return openOrCreateDatabase(name, mode, factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
	                                           SQLiteDatabase.CursorFactory factory) {
		Log.d(TAG, "openOrCreateDatabase: " + name);
		// The super call goes to ContextWrapper, which forwards to the wrapped context; an
		// unqualified call here would call this method again and recurse.
		return super.openOrCreateDatabase(name, mode, factory);
	}
}
