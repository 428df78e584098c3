/*
 * Defines the easy_search table in user_db.sqlite at schema version 5. Its columns match the
 * history table's plus an is_history flag. It is created by onCreate only when this helper first
 * creates the file, otherwise by isTableExists or createTableIfNotExists.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class EasySearchTable extends DbManager {

	public final String[] ALL_COLUMNS = new String[]{
			"_id", "name", "address", "server_id",
			"latitude", "longitude", "map_id", "is_history"
	};



	public EasySearchTable(Context context) {
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getTableName() {
		return "easy_search";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search ("
				+ "_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
				+ "name TEXT NOT NULL , "
				+ "address TEXT NOT NULL, "
				+ "server_id TEXT NOT NULL, "
				+ "latitude TEXT NOT NULL, "
				+ "longitude TEXT NOT NULL, "
				+ "map_id TEXT NOT NULL, "
				+ "is_history BOOL NOT NULL)";
	}

}
