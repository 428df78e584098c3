/*
 * Maps the map_list table of a caller-named database through a logging DbContext; its create
 * statement runs only when that name is user_db.sqlite.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class MapList extends DbManager {

	public MapList(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}

	@Override
	public String getTableName() {
		return "map_list";
	}
	
}
