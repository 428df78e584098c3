package com.beldario.cityguides.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class RouteTable extends DbManager {
	public RouteTable(Context context) {
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
	}

	@Override
	public String getTableName() {
		return "route";
	}

	/**
	 * Runs the base upgrade (markers), then adds the routes' app_id.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);

		// добавление колонки при обновлении БД используя метод ALTER TABLE.
		if (oldVersion < 5 && newVersion >= 5) {
			// Runs only when crossing into version 5. For example, 4 to 5 gives existing routes app_id 0.
			db.execSQL("ALTER TABLE " + getTableName()
					+ " ADD COLUMN app_id INTEGER DEFAULT 0");
		}
	}	// end onUpgrade
}
