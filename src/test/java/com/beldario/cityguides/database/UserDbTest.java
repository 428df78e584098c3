/*
 * Checks how the screens write and read the user database (user_db.sqlite) through this package's
 * table classes: search results, search history, user points and routes. Each test replays one
 * screen's sequence of calls, opening and closing a fresh table object per step, and then reads
 * the rows back in the order that screen uses. The last test writes a version 4 file by hand and
 * opens it through RouteTable, to check that both old tables can then be queried for an app_id
 * column and that the file reports version 5.
 */
package com.beldario.cityguides.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The user database user_db.sqlite: search results, search history, user points and routes, as
 * the screens write and read them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDbTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds one result row with fixed coordinates and an empty address. In the history test an
     * empty serverId or mapId means that the key is absent, so no delete runs for it.
     */
    private static ContentValues point(String name, String serverId, String mapId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", "");
        values.put("server_id", serverId);
        values.put("latitude", 50.9);
        values.put("longitude", 6.9);
        values.put("map_id", mapId);
        return values;
    }

    @Test
    public void searchResultsAreReplacedAndReadInOrder() {
        // The user points table made the file, so easy_search is made on first use.
        new UserTable(context).closeDatabase();
        // Each round stands for one search: it empties easy_search, then writes that search's
        // names. Only the second round's rows should remain.
        for (String[] search : new String[][]{{"Old", "Dom"}, {"Museum", "Cafe"}}) {
            // SearchHelper.clearDatabase and savePointsToDb (SearchHelper.java:91-170).
            EasySearchTable clear = new EasySearchTable(context);
            // The delete runs only when the table exists, so the first round does not touch a
            // missing table.
            if (clear.isTableExists()) clear.delete();
            clear.closeDatabase();
            EasySearchTable table = new EasySearchTable(context);
            table.createTableIfNotExists();
            // Without setTransactionSuccessful before endTransaction, the inserts of this round
            // would be rolled back.
            table.beginTransaction();
            for (String name : search) {
                ContentValues values = point(name, "", "");
                values.put("is_history", 0);
                // A positive row id shows that the insert wrote a row. SQLiteDatabase.insert
                // reports a failure as -1.
                assertTrue(table.insert(values) > 0);
            }
            table.setTransactionSuccessful();
            table.endTransaction();
            table.closeDatabase();
        }
        // SearchInOneActivity.setAdapter (SearchInOneActivity.java:379)
        EasySearchTable table = new EasySearchTable(context);
        // Ascending _id gives insertion order, so Museum comes before Cafe. 'Old' and 'Dom' were
        // removed by the second round's delete.
        SparseArray<HashMap<String, String>> rows = table.select(table.ALL_COLUMNS, "_id ASC");
        table.closeDatabase();
        assertEquals(2, rows.size());
        assertEquals("Museum", rows.get(0).get("name"));
        assertEquals("Cafe", rows.get(1).get("name"));
    }

    @Test
    public void aPointPickedAgainMovesToTheTopOfTheHistory() {
        new EasySearchTable(context).closeDatabase();
        // SearchInOneActivity.saveInHistory (SearchInOneActivity.java:433-464)
        for (String[] pick : new String[][]{{"Museums", "", "200"}, {"Dom", "11", ""}, {"Museums", "", "200"}}) {
            EasySearchHistoryTable history = new EasySearchHistoryTable(context);
            history.createTableIfNotExists();
            // Categories are keyed by map_id and points by server_id. Deleting the earlier row
            // first is what keeps a repeated pick from showing twice.
            if (!pick[2].isEmpty()) history.delete("map_id=?", new String[]{pick[2]});
            if (!pick[1].isEmpty()) history.delete("server_id=?", new String[]{pick[1]});
            history.insert(point(pick[0], pick[1], pick[2]));
            history.closeDatabase();
        }
        // SearchHelper.setHistory (SearchHelper.java:213): newest first.
        EasySearchHistoryTable history = new EasySearchHistoryTable(context);
        SparseArray<HashMap<String, String>> rows = history.select(history.ALL_COLUMNS, "_id DESC");
        history.closeDatabase();
        assertEquals(2, rows.size());
        assertEquals("Museums", rows.get(0).get("name"));
        assertEquals("Dom", rows.get(1).get("name"));
    }

    @Test
    public void userPointsAndRoutes() {
        // Before any table is made, reading the user points gives nothing.
        new RouteTable(context).closeDatabase();
        UserTable userTable = new UserTable(context);
        String[] columns = {"name", "latitude", "longitude", "server_id"};
        assertEquals(0, userTable.select(columns, "user_point=?", new String[]{"1"}, null, null, "id DESC", null).size());

        userTable.createTableIfNotExists();
        // Home and Hotel are user points and Dom is not, so the filter keeps two rows. Sorting by
        // id DESC puts Hotel, the last insert, first.
        for (String[] row : new String[][]{{"Home", "1"}, {"Dom", "0"}, {"Hotel", "1"}}) {
            ContentValues values = new ContentValues();
            values.put("name", row[0]);
            values.put("latitude", 50.9);
            values.put("longitude", 6.9);
            values.put("user_point", row[1]);
            userTable.insert(values);
        }
        // AddressSearchFragment.java:166: the user's own points, newest first.
        SparseArray<HashMap<String, String>> points = userTable.select(columns, "user_point=?", new String[]{"1"}, null, null, "id DESC", null);
        userTable.closeDatabase();
        assertEquals(2, points.size());
        assertEquals("Hotel", points.get(0).get("name"));

        // MarkersAdapter.java:77-84: the routes, oldest first.
        RouteTable routes = new RouteTable(context);
        // The routes are inserted with no createTableIfNotExists call, and isTableExists is
        // checked only afterwards.
        for (String name : new String[]{"Day 1", "Day 2"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("type", "user");
            values.put("app_id", 7);
            routes.insert(values);
        }
        assertTrue(routes.isTableExists());
        assertEquals("Day 1", routes.select(new String[]{"id", "name"}, "id ASC").get(0).get("name"));
        routes.closeDatabase();
    }

    @Test
    public void userPointsAndRoutesOfAVersion4FileGetAnAppId() {
        // The hand-made tables copy a version 4 file: markers and route have no app_id column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("user_db.sqlite"), null);
        old.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, name, latitude, longitude, user_point)");
        old.execSQL("INSERT INTO markers (name, latitude, longitude, user_point) VALUES ('Home', 1, 2, 1)");
        old.execSQL("CREATE TABLE route (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type TEXT NOT NULL)");
        old.setVersion(4);
        old.close();

        // opened first through RouteTable, as MarkersAdapter may: the markers get theirs too
        RouteTable routeTable = new RouteTable(context);
        // db is read directly because the test is in the same package. The select would fail if
        // the upgrade had not added app_id to markers.
        Cursor cursor = routeTable.db.rawQuery("SELECT name, app_id FROM markers", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Home", cursor.getString(0));
        // The row written before the upgrade keeps NULL in the new column.
        assertTrue(cursor.isNull(1));
        cursor.close();
        // Compiling the query is enough to prove that route now has app_id. The cursor is closed
        // at once.
        routeTable.db.rawQuery("SELECT app_id FROM route", null).close();
        assertEquals(5, routeTable.getVersion());
        routeTable.closeDatabase();
    }
}
