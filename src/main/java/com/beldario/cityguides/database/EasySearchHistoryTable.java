/*
 * Defines the easy_search_history table in user_db.sqlite at schema version 5. The base onCreate
 * runs this statement only when this helper is the one that creates the file; otherwise
 * isTableExists or createTableIfNotExists adds it.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class EasySearchHistoryTable extends DbManager {

	/**
	 * Matches the create statement column for column, in the same order, for select calls.
	 */
	public final String[] ALL_COLUMNS = new String[]{
			"_id", "name", "address", "server_id",
			"latitude", "longitude", "map_id"
	};



	public EasySearchHistoryTable(Context context) {
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getTableName() {
		return "easy_search_history";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search_history ("
				+ "_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
				+ "name TEXT NOT NULL , "
				+ "address TEXT NOT NULL, "
				+ "server_id TEXT NOT NULL, "
				+ "latitude TEXT NOT NULL, "
				+ "longitude TEXT NOT NULL, "
				+ "map_id TEXT NOT NULL)";
	}

}
