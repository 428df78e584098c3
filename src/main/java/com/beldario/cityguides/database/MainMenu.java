/*
 * Maps the main_menu table of a caller-named database opened through a logging DbContext; its
 * create statement runs only when that name is user_db.sqlite.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class MainMenu extends DbManager {

	public MainMenu(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL)";
	}

	@Override
	public String getTableName() {
		return "main_menu";
	}

}
