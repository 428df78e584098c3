/*
 * Points DbManager at the cats table of a caller-named database, opened at version 1 through a
 * logging DbContext, with no create statement.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class CatsTable extends DbManager {

	public CatsTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "cats";
	}
}
