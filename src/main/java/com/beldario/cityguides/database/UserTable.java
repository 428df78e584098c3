/*
 * Defines the markers table in user_db.sqlite at schema version 5. Its create statement already
 * includes app_id TEXT, and the base onUpgrade adds the same column when upgrading from version 4.
 * So both fresh files and files upgraded from 4 have app_id.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class UserTable extends DbManager {

	public UserTable(Context context) {
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getCreateTable() {
        return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, app_id TEXT)";
	}

	@Override
	public String getTableName() {
		return "markers";
	}

    /**
     * Lists every created column except app_id, so select with this array never returns app_id.
     * The trailing comma is legal Java and adds no element.
     */
    public static final String[] allUserColumns = {
            "id", "icon_url", "name", "latitude", "longitude", 
            "more_info_url", "description", "favorite", 
            "map_name",	"map_id", "recommended", "user_point", "server_id", 
            "country", "city", "address", "gallery",
            "gallery_author", "author", "updated", 
            "tel_ext", "website", "email", "opening_hours", 
            "descriptionUrl", "descriptionAuthor", 
    };
}
