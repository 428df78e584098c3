/*
 * Reads places and categories from a local SQLite guide database and turns the rows into model
 * objects and id arrays. Each public method resolves the database file through Settings, opens a
 * table wrapper, and returns an empty result when the table is absent. Otherwise it walks a cursor
 * to build Attraction, AttrCat or Restaurant objects, or server id strings, and then closes the
 * database. The ids from getCatServerIds fit the cat_ids filter of getAttractions. A SQLite error
 * while reading attractions shows a blocking dialog that flags the database for update and reopens
 * the start screen.
 */
package com.beldario.cityguides.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides.database.AttrCatsTable;
import com.beldario.cityguides.database.CatsTable;
import com.beldario.cityguides.database.DbManager;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.database.RestaurantsTable;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.objects.AttrCat;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Restaurant;
import com.beldario.cityguides.start.StartActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps only a Context between calls. Each method opens and closes its own table wrappers, so no
 * database handle outlives a single call.
 */
public class MarkersHelper {

    private static final String TAG = "MarkersHelper";
    /**
     * Used for the table wrappers, for the preferences and for the update dialog.
     * AlertDialog.Builder needs a context that can show windows, such as an Activity.
     */
    private Context context = null;

    public MarkersHelper(Context context)
    {
        this.context = context;
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. Pressing it sets
     * is_db_need_update to 1, replaces the saved database hash for this app id with a fixed
     * string, and starts StartActivity.
     */
    private void showUpdateDbDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You need update a database").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyPreferencesManager mMyPreferencesManager = new MyPreferencesManager(context);
                // The key includes the app id, so each guide keeps its own stored hash.
                String KEY_DATABASE_HASH = "sqlite_hash_"+new Settings().getAppId(context);
                mMyPreferencesManager.saveIntPreferences("is_db_need_update", 1);
                mMyPreferencesManager.saveStringPreferences(KEY_DATABASE_HASH, "123");
                Intent intent = new Intent(context, StartActivity.class);
                context.startActivity(intent);
            }
        }).setCancelable(false).show();

    }



    /**
     * Returns the markers in one of two query modes, chosen by cat_ids. After reading,
     * removeRepeatingIds puts the rows in the requested language first and keeps English rows only
     * for ids that have no row in that language. An error while reading leaves in the list the
     * rows read before it.
     */
    public ArrayList<Attraction> getAttractions(String lang, String dbName, String[] cat_ids)
    {
        ArrayList<Attraction> attractionArrayList = new ArrayList<Attraction>();

        String dbFileName = new Settings().getDbFileName(context, dbName, TAG);

        //получаем список карт
        String type = "4";
        // Only map rows with type_id 4 are considered. The table is closed before the markers
        // table is opened.
        MapList mapList = new MapList(context, dbFileName);
        SparseArray<HashMap<String, String>> infos = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{type});
        mapList.closeDatabase();

        String map_id = "";
        // SparseArray.get(0) looks up key 0, not position 0. If no map row matches, map_id stays
        // empty, and the filter below then matches only markers whose map_id is the empty string.
        if (infos.size()>0)
            map_id = infos.get(0).get("map_id");

        //получаем список маркеров
        MarkersTable markersTable = new MarkersTable(context, dbFileName);


        // The check does not create the table, so a guide without markers yields an empty list
        // rather than a new empty table.
        if (!markersTable.isTableExistsWithoutCreating())
            return attractionArrayList;


        String[] columns = {"name", "icon_url", "latitude", "longitude", "map_id", "server_id", "more_info_url", "address",
                "author", "description", "user_point", "descriptionUrl", "descriptionAuthor", "tel_ext", "email",
                "website", "opening_hours", "gallery_author", "ratingPlus", "lang"};
        // Rows in the requested language and rows in English both match; the duplicates are
        // removed later. When lang is "en", both placeholders carry the same value.
        String where = "map_id=? AND (lang=? OR lang=?)";
        String[] args = {map_id, lang, "en"};
        String orderBy = null;
        String groupBy = null;
        Cursor cursor = null;

        // With no category filter, the query is limited to the chosen map and uses the
        // language-or-English rule.
        if (cat_ids == null) {
             cursor = markersTable.selectCursor(columns, where, args, groupBy, orderBy);
        } else {
            // one placeholder per id, the language goes last
            StringBuilder ids = new StringBuilder("(");
            ArrayList<String> selectionArgs = new ArrayList<>();
            for (int i = 0; i < cat_ids.length; i++) {
                if (i > 0) ids.append(", ");
                if (cat_ids[i] == null) {
                    ids.append("null");
                } else {
                    ids.append("?");
                    selectionArgs.add(cat_ids[i]);
                }
            }
            ids.append(")");
            selectionArgs.add(lang);

            // Selecting every column keeps each name in columns resolvable through getColumnIndex
            // below. Only the table name is concatenated; the ids and the language are bound as
            // arguments.
            String selectQuery = "select * from " + markersTable.getTableName() + " where server_id in " + ids + " AND lang=?";
            // Queries the wrapper's db handle directly, because selectCursor is used here only
            // with a plain where clause.
            cursor = markersTable.db.rawQuery(selectQuery, selectionArgs.toArray(new String[selectionArgs.size()]));

        }


        if (cursor!=null)
        {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row starts from empty strings and zeros, so a column that is not
                        // read keeps these defaults.
                        String name = "";
                        String icon_url = "";
                        String address = "";
                        String author = "";
                        String description = "";
                        String descriptionUrl = "";
                        String descriptionAuthor = "";
                        String tel_ext = "";
                        String email = "";
                        String website = "";
                        String gallery_author = "";
                        String opening_hours = "";
                        String lang_marker = "";

                        double latitude = 0;
                        double longitude = 0;
                        int rating = 0;
                        String server_id = "";
                        String more_info_url = "";

                        // Columns are matched by name, not position, so the order of the columns
                        // array does not affect which field gets which value.
                        for (int i = 0; i < columns.length; i++) {
                            if (columns[i].equals("name"))
                                name = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("icon_url"))
                                icon_url = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("latitude")) {
                                try {
                                    // Coordinates are stored as text. Unparseable text such as
                                    // "abc", or a null value, falls back to 0.
                                    latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex(columns[i])));
                                } catch (NumberFormatException | NullPointerException e) {
                                    latitude = 0;
                                }
                            } else if (columns[i].equals("longitude")) {
                                try {
                                    longitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex(columns[i])));
                                } catch (NumberFormatException | NullPointerException e) {
                                    longitude = 0;
                                }
                            } else if (columns[i].equals("map_id")) {
                                String cat_id = cursor.getString(cursor.getColumnIndex(columns[i]));
                            } else if (columns[i].equals("server_id"))
                                server_id = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("more_info_url"))
                                more_info_url = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("address"))
                                address = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("author"))
                                author = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("description"))
                                description = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("user_point")) {
                                String enabled = cursor.getString(cursor.getColumnIndex(columns[i]));
                            }
                            else if (columns[i].equals("descriptionUrl"))
                                descriptionUrl = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("descriptionAuthor"))
                                descriptionAuthor = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("tel_ext"))
                                tel_ext = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("email"))
                                email = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("website"))
                                website = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("lang")) {
                                lang_marker = cursor.getString(cursor.getColumnIndex(columns[i]));
                            } else if (columns[i].equals("gallery_author"))
                                gallery_author = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("opening_hours")) {
                                opening_hours = cursor.getString(cursor.getColumnIndex(columns[i]));

                            }
                            else if (columns[i].equals("ratingPlus")) {
                                // Parsed as a whole number, so "4.5" throws NumberFormatException
                                // and becomes 0. Integer.parseInt(null) also throws
                                // NumberFormatException, so a NULL rating becomes 0 as well.
                                String r = cursor.getString(cursor.getColumnIndex(columns[i]));
                                try {
                                    rating = Integer.parseInt(r);
                                } catch (NumberFormatException e) {
                                    rating = 0;
                                }
                            }


                        }

                        // The name, coordinates, server id and row language go through the
                        // constructor. The language is what removeRepeatingIds compares against.
                        // The other fields are set afterwards.
                        Attraction att = new Attraction(name, latitude, longitude, server_id, lang_marker);
                        att.setIconUrl(icon_url);
                        att.setMoreInfoUrl(more_info_url);
                        att.setAddress(address);
                        att.setAuthor(author);
                        att.setDescription(description);
                        att.setDescriptionAuthor(descriptionAuthor);
                        att.setDescriptionUrl(descriptionUrl);
                        att.setTelExt(tel_ext);
                        att.setEmail(email);
                        att.setWebsite(website);
                        att.setGalleryAuthor(gallery_author);
                        att.setOpeningHours(opening_hours);
                        att.setRating(rating);

                        attractionArrayList.add(att);

                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException ex) {
                // Besides logging, this shows the update dialog and stops the loop. The
                // attractions read so far are still deduplicated and returned.
                Log.d(TAG, "SQLiteException select");
                showUpdateDbDialog();
                markersTable.closeDatabase();
            } catch (IllegalArgumentException ex) {
                // Ends the loop without the dialog; the rows already read are kept.
                Log.d(TAG, "IllegalArgumentException select");
                markersTable.closeDatabase();
            } finally {
                cursor.close();
            }
        }

        markersTable.closeDatabase();

        // Must come after reading so that both language variants of an id have been seen.
        attractionArrayList = removeRepeatingIds(attractionArrayList, lang);

        return attractionArrayList;
    }


    /**
     * The first pass keeps rows in currentLang and records their server ids. The second pass
     * appends the remaining rows whose id was not recorded. For example, with lang "de", if id 5
     * has "de" and "en" rows and id 7 has only an "en" row, the result is 5(de) followed by 7(en).
     * Input order is kept within each pass.
     */
    private ArrayList<Attraction> removeRepeatingIds (ArrayList<Attraction> attractions, String currentLang) {
        ArrayList<Attraction> result = new ArrayList<>();
        HashSet<String> ids = new HashSet<String>();
        for (int i = 0; i < attractions.size(); i++) {
            Attraction a = attractions.get(i);
            if (a.getLang().equals(currentLang)) {
                ids.add(a.getServerId());
                result.add(a);
            }
        }

        for (int i = 0; i < attractions.size(); i++) {
            Attraction a = attractions.get(i);
            if (!ids.contains(a.getServerId())) result.add(a);
        }

        return result;
    }

    /**
     * Returns the server ids linked to one category in one language, in cursor order and with
     * duplicates kept. If the table is missing, it returns an empty array. A NULL server_id may
     * come back as null, and getAttractions then writes it as a literal SQL null.
     */
    public String[] getCatServerIds(int cat_id, String lang, String dbName)
    {
        ArrayList<String> ids = new ArrayList<>();

        String dbFileName = new Settings().getDbFileName(context, dbName, TAG);

        CatsTable catsTable = new CatsTable(context, dbFileName);


        // Without the table there is nothing to select, and the check leaves the database
        // unchanged.
        if (!catsTable.isTableExistsWithoutCreating())
            return ids.toArray(new String[ids.size()]);


        String[] columns = {"server_id"};
        String where = "cat_id=? AND lang=?";
        String[] args = {String.valueOf(cat_id), lang};
        String orderBy = null;
        String groupBy = null;
        Cursor cursor = catsTable.selectCursor(columns, where, args, groupBy, orderBy);

        if (cursor!=null)
        {
            try {
                if (cursor.moveToFirst()) {
                    do {

                        String server_id = "";

                        for (int i = 0; i < columns.length; i++) {

                            if (columns[i].equals("server_id"))
                                server_id = cursor.getString(cursor.getColumnIndex(columns[i]));
                        }

                        // Every row adds one entry, even when server_id was not found and the
                        // value stays empty.
                        ids.add(server_id);

                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException ex) {
                Log.d(TAG, "SQLiteException select");
                catsTable.closeDatabase();
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "IllegalArgumentException select");
                catsTable.closeDatabase();
            } finally {
                cursor.close();
            }
        }

        catsTable.closeDatabase();

        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Lists the categories for one language as AttrCat(cat_id, name), in cursor order. The cat_id
     * read here is the value getCatServerIds expects.
     */
    public ArrayList<AttrCat> getAttrCats(String dbName, String currentLang)
    {
        ArrayList<AttrCat> attrCats = new ArrayList<>();

        String dbFileName = new Settings().getDbFileName(context, dbName, TAG);

        AttrCatsTable attrCatsTable = new AttrCatsTable(context, dbFileName);

        if (!attrCatsTable.isTableExistsWithoutCreating()) return attrCats;

        String[] columns = {"name", "cat_id"};
        String where = "lang=?";
        String[] args = {currentLang};
        String orderBy = null;
        String groupBy = null;
        Cursor cursor = attrCatsTable.selectCursor(columns, where, args, groupBy, orderBy);

        if (cursor!=null)
        {
            try {
                if (cursor.moveToFirst()) {
                    do {

                        String name = "";
                        int catId = 0;

                        for (int i = 0; i < columns.length; i++) {

                            if (columns[i].equals("name"))
                                name = cursor.getString(cursor.getColumnIndex(columns[i]));
                            else if (columns[i].equals("cat_id"))
                                catId = cursor.getInt(cursor.getColumnIndex(columns[i]));
                        }

                        AttrCat attrCat = new AttrCat(catId, name);
                        attrCats.add(attrCat);

                    } while (cursor.moveToNext());

                }
            } catch (SQLiteException ex) {
                Log.d(TAG, "SQLiteException select");
                attrCatsTable.closeDatabase();
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "IllegalArgumentException select");
                attrCatsTable.closeDatabase();
            } finally {
                cursor.close();
            }
        }

        attrCatsTable.closeDatabase();

        return attrCats;
    }

    /**
     * Reads every restaurant row with no language or map filter. Errors are only logged and never
     * show the update dialog; rows read before an error are kept.
     */
    public ArrayList<Restaurant> getRestaurants(String dbName) {

        ArrayList<Restaurant> restaurants = new ArrayList<>();
        String dbFileName = new Settings().getDbFileName(context, dbName, TAG);

        // The wrapper is held through its DbManager type; only the table check, the select and the
        // close are used.
        DbManager dbManager = new RestaurantsTable(context, dbFileName);
        Log.d(TAG, "dbName: "+dbFileName);
        if (!dbManager.isTableExistsWithoutCreating()) {
            Log.d(TAG, "Restaurants table NOT exists");
            return restaurants;
        }
        Log.d(TAG, "Restaurants table exists");

        // The one-argument selectCursor is called with no where clause, so every row is returned.
        Cursor c = dbManager.selectCursor(RestaurantsTable.columns);


        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String name = "";
                        double latitude = 0;
                        double longitude = 0;
                        String address = "";
                        String server_id = "";
                        String phone = "";
                        String site = "";
                        String menu = "";
                        double rating = 0;
                        int price = 0;

                        for (int i = 0; i < RestaurantsTable.columns.length; i++) {
                            if (RestaurantsTable.columns[i].equals("name"))
                                name = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                            else if (RestaurantsTable.columns[i].equals("latitude")) {
                                try {
                                    latitude = Double.parseDouble(c.getString(c.getColumnIndex(RestaurantsTable.columns[i])));
                                } catch (NumberFormatException | NullPointerException e) {
                                    latitude = 0;
                                }
                            }
                            else if (RestaurantsTable.columns[i].equals("longitude")) {
                                try {
                                    longitude = Double.parseDouble(c.getString(c.getColumnIndex(RestaurantsTable.columns[i])));
                                } catch (NumberFormatException | NullPointerException e) {
                                    longitude = 0;
                                }
                            }
                            else if (RestaurantsTable.columns[i].equals("formattedAddress"))
                                address = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                            else if (RestaurantsTable.columns[i].equals("server_id"))
                                server_id = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                            else if (RestaurantsTable.columns[i].equals("phone"))
                                phone = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                            else if (RestaurantsTable.columns[i].equals("site"))
                                site = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                            else if (RestaurantsTable.columns[i].equals("menu"))
                                menu = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                            else if (RestaurantsTable.columns[i].equals("price")) {
                                // Price must be a whole number; null or text such as "2.5" throws
                                // NumberFormatException and becomes 0.
                                String num = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                                try {
                                    price = Integer.parseInt(num);
                                } catch (NumberFormatException e) {
                                    price = 0;
                                }

                            }
                            else if (RestaurantsTable.columns[i].equals("ratingPlus")) {
                                // Unlike the attraction rating, this is parsed as a double, so
                                // "4.5" stays 4.5. A null value is checked first and leaves 0.
                                String r = c.getString(c.getColumnIndex(RestaurantsTable.columns[i]));
                                rating = 0;
                                if (r != null) {
                                    try {
                                        rating = Double.parseDouble(r);
                                    } catch (NumberFormatException e) {
                                        rating = 0;
                                    }
                                }
                            }
                        }

                        Restaurant r = new Restaurant(server_id, name, latitude, longitude, rating, address);
                        r.setMenu(menu);
                        r.setPhone(phone);
                        r.setSite(site);
                        r.setPrice(price);

                        restaurants.add(r);

                    } while (c.moveToNext());
                }
            } catch (SQLiteException ex) {
                Log.d(TAG, "SQLiteException select");
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "IllegalArgumentException select");
            } finally {
                c.close();
            }
        }

        dbManager.closeDatabase();

        return restaurants;
    }

}
