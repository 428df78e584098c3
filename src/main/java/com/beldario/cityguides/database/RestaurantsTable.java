/*
 * Maps the fousquare table of a caller-named database through a logging DbContext, with no create
 * statement.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class RestaurantsTable extends DbManager {

	public RestaurantsTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "fousquare";
	}
	
	/**
	 * The ten column names read from that table by select calls.
	 */
	public static String[] columns = {"name",
			"latitude", "longitude", "formattedAddress", "server_id",
			"ratingPlus", "price", "phone", "site", "menu"};
}
