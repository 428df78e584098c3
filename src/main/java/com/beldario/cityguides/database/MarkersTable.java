/*
 * Maps the markers table of a caller-named database opened through a logging DbContext; its create
 * statement runs only for user_db.sqlite. Several columns are declared without a type, so SQLite
 * keeps inserted values in whatever storage class they arrive with.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class MarkersTable extends DbManager {

	public MarkersTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
        return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL)";
	}

	@Override
	public String getTableName() {
		return "markers";
	}
}
