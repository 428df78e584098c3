/*
 * Points DbManager at the catname table of a caller-named database through a logging DbContext,
 * with no create statement. columns lists the three column names for select calls.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class AttrCatsTable extends DbManager {
	public AttrCatsTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	public static String[] columns = {"cat_id", "lang", "name"};


	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "catname";
	}
}
