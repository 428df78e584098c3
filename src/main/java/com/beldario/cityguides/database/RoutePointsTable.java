/*
 * Defines the route_points table in user_db.sqlite at schema version 5. Each row carries the full
 * marker column set from the markers create statements, plus route_id, my_order and distance. It
 * is created by onCreate only when this helper first creates the file; otherwise isTableExists or
 * createTableIfNotExists adds it.
 */
package com.beldario.cityguides.database;

import android.content.Context;

public class RoutePointsTable extends DbManager {
	public RoutePointsTable(Context context) {
		super(context, "user_db.sqlite", 5);
	}

	@Override
	public String getCreateTable() {
        return "CREATE TABLE " + getTableName() + " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER, my_order INTEGER, distance TEXT)";
	}

	@Override
	public String getTableName() {
		return "route_points";
	}

    /**
     * Matches the create statement column for column in the same order, so select with this array
     * returns every stored field of a route point.
     */
    public static final String[] allUserColumns = {
            "id", "icon_url", "name", "latitude", "longitude",
            "more_info_url", "description", "favorite",
            "map_name",	"map_id", "recommended", "user_point", "server_id",
            "country", "city", "address", "gallery",
            "gallery_author", "author", "updated",
            "tel_ext", "website", "email", "opening_hours",
            "descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus", "route_id", "my_order", "distance"
    };
}
