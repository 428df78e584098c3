/*
 * Keeps an FTS4 full-text copy of the markers rows in the same database, opened through a logging
 * DbContext, with the unicode61 tokenizer.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

	public MarkersVirtualTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	/**
	 * Appends name, coordinates and server_id of every markers row; each call adds another copy,
	 * and both tables must already exist in this file.
	 */
	public void insertDataToVirtualTable() {
		db.execSQL("INSERT INTO " + getTableName() + " (name, latitude, longitude, server_id) " +
				"SELECT name, latitude, longitude, server_id FROM markers");
	}

	@Override
	public String getCreateTable() {
		return "CREATE VIRTUAL TABLE IF NOT EXISTS "
				+ getTableName()
				+ " USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61)";
	}

	@Override
	public String getTableName() {
		return "markers_virtual";
	}
}
