/*
 * Maps reads and writes to the author table of a caller-named database opened at version 1 through
 * a logging DbContext.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

	public MarkersLicense(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
        return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}

	@Override
	public String getTableName() {
		return "author";
	}
	
}
