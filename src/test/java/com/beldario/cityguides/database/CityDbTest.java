/*
 * Builds a small city database from SQL text before each test and checks the queries the screens
 * run on it through this package's table classes: map lookups, marker filters by language, LIKE
 * and full-text searches, the data version, categories and restaurants. makeCityDb stores app id 7
 * and writes the file at the path Settings gives for that id. Most tests open a table class on
 * that path, select, assert and close it. Two tests first change the file directly with
 * SQLiteDatabase, dropping the full-text table or adding a restaurant without coordinates, before
 * the code under test reads it.
 */
package com.beldario.cityguides.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helpers.MarkersHelper;
import com.beldario.cityguides.objects.Restaurant;
import com.beldario.cityguides.helper.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The city database queries of the screens, run against a small city file made from SQL text
 * (the downloaded main&lt;appId&gt;.sqlite).
 */
@RunWith(RobolectricTestRunner.class)
public class CityDbTest {

    /**
     * The text is cut at every ';' in makeCityDb, so no value may contain one. The trailing ';'
     * leaves no empty statement, because String.split drops trailing empty strings. The marker
     * rows are chosen for the filters: 'Dom' exists in both en and de for server_id 11, 'Fountain'
     * is only in fr, and 'Ludwig Museum' belongs to map 200. markers_virtual is filled from the en
     * rows only, so the full-text table holds one 'Dom'.
     */
    static final String CITY_SQL = ""
            + "CREATE TABLE version (sqlite INTEGER, time_update INTEGER);"
            + "INSERT INTO version VALUES (10, 1546300800);"
            + "CREATE TABLE main_menu (id INTEGER PRIMARY KEY AUTOINCREMENT, icon_url TEXT, title TEXT,"
            + " type TEXT, url TEXT, buttons_order INTEGER, button_id INTEGER, updated BOOL);"
            + "INSERT INTO main_menu (title, type, url, button_id) VALUES ('Map', 'map', '200', 1);"
            + "CREATE TABLE map_list (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, map_name TEXT,"
            + " map_name_en TEXT, map_name_de TEXT, type_id INTEGER, map_icon TEXT);"
            + "INSERT INTO map_list (map_id, map_name, map_name_en, map_name_de, type_id) VALUES"
            + " (100, 'Sights', 'Sights', 'Sehenswürdigkeiten', 4), (200, 'Museums', 'Museums', 'Museen', 19),"
            + " (300, 'Cafes', 'Cafes', 'Cafés', 7);"
            + "CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, icon_url TEXT, name TEXT NOT NULL,"
            + " latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url TEXT, description TEXT,"
            + " favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL,"
            + " server_id INTEGER, country TEXT, city TEXT, address TEXT, gallery TEXT, gallery_author TEXT,"
            + " author TEXT, updated BOOL, tel_ext TEXT, website TEXT, email TEXT, opening_hours TEXT,"
            + " descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER, ratingMinus INTEGER, lang TEXT);"
            + "INSERT INTO markers (name, latitude, longitude, map_id, server_id, opening_hours, lang) VALUES"
            + " ('Dom', 50.94, 6.96, 100, 11, '9-18', 'en'), ('Dom', 50.94, 6.96, 100, 11, '9-18', 'de'),"
            + " ('Old Town Hall', 50.93, 6.95, 100, 12, '', 'en'), ('Fountain', 50.93, 6.94, 100, 13, '', 'fr'),"
            + " ('Ludwig Museum', 50.94, 6.96, 200, 21, '10-18', 'en');"
            + "CREATE TABLE cats (cat_id INTEGER, lang TEXT, server_id INTEGER);"
            + "INSERT INTO cats VALUES (1, 'en', 11), (1, 'en', 12), (1, 'de', 11);"
            + "CREATE TABLE catname (cat_id INTEGER, lang TEXT, name TEXT);"
            + "INSERT INTO catname VALUES (1, 'en', 'Churches'), (1, 'de', 'Kirchen');"
            + "CREATE TABLE fousquare (name TEXT, latitude TEXT, longitude TEXT, formattedAddress TEXT,"
            + " server_id TEXT, ratingPlus TEXT, price INTEGER, phone TEXT, site TEXT, menu TEXT);"
            + "INSERT INTO fousquare VALUES ('Brauhaus', '50.93', '6.95', 'Am Hof 12', 'f1', '8.4', 2,"
            + " '+49 221', 'http://brauhaus.test', '');"
            + "CREATE TABLE hotels (name TEXT, latitude FLOAT, longitude FLOAT, server_id TEXT, address TEXT);"
            + "INSERT INTO hotels VALUES ('Hotel Rhein', 50.92, 6.97, 'h1', 'Rheinufer 1');"
            + "CREATE TABLE addr_search (latitude FLOAT, longitude FLOAT, msa_address TEXT, msa_search TEXT);"
            + "INSERT INTO addr_search VALUES (50.94, 6.95, 'Hohe Straße 28', 'hohe28'),"
            + " (50.93, 6.94, 'Hohe Pforte 2', 'hohepforte2');"
            + "CREATE VIRTUAL TABLE markers_virtual USING fts4(name, latitude, longitude, server_id, tokenize=unicode61);"
            + "INSERT INTO markers_virtual SELECT name, latitude, longitude, server_id FROM markers WHERE lang = 'en';";

    private Context context;
    private String cityDb;

    /** Writes the city file where the app looks for it, for app id 7. */
    static String makeCityDb(Context context) {
        // The same app id "7" is stored here, used for the file path, and passed to
        // MarkersHelper.getRestaurants in restaurantWithoutCoordinatesIsReadAtZero.
        new MyPreferencesManager(context).saveStringPreferences("APP_ID", "7");
        String path = new Settings().getDbFileName(context, "7", "CityDbTest");
        // openOrCreateDatabase makes the file at that path if it is absent, so the CREATE
        // statements run on an empty database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String statement : CITY_SQL.split(";")) {
            db.execSQL(statement);
        }
        // The handle is closed before returning, so every table class opens the file on its own.
        db.close();
        return path;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cityDb = makeCityDb(context);
    }

    @Test
    public void attractionsOfTheRootMapInTheGuideLanguageAndEnglish() {
        // MarkersHelper.java:83: the attractions map is the first map of type 4.
        MapList mapList = new MapList(context, cityDb);
        // Only map 100 has type_id 4, so get(0) is the single matching row.
        String rootMapId = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{"4"}).get(0).get("map_id");
        mapList.closeDatabase();
        assertEquals("100", rootMapId);

        // AttractionsActivity.java:605
        MarkersTable markers = new MarkersTable(context, cityDb);
        // Ordering by id keeps insertion order: Dom en (id 1), Dom de (id 2), Old Town Hall (id
        // 3). Fountain is dropped by the language filter and Ludwig Museum by map_id, which leaves
        // three rows with the German Dom second.
        SparseArray<HashMap<String, String>> rows = markers.select(new String[]{"name", "server_id", "lang", "opening_hours"},
                "map_id=? AND (lang=? OR lang=?)", new String[]{rootMapId, "de", "en"}, null, null, "id", null);
        markers.closeDatabase();
        assertEquals(3, rows.size());
        assertEquals("en", rows.get(0).get("lang"));
        assertEquals("de", rows.get(1).get("lang"));
        assertEquals("Old Town Hall", rows.get(2).get("name"));
        assertEquals("9-18", rows.get(0).get("opening_hours"));
    }

    @Test
    public void searchQueriesOfCategoriesHotelsAddressesAndMarkers() {
        // SearchHelper.java:372: categories by their name in the guide language, at most two.
        MapList mapList = new MapList(context, cityDb);
        // SQLite's LIKE ignores ASCII case, so both patterns match 'Museen', and the OR still
        // returns that row once. 'Sehenswürdigkeiten' and 'Cafés' do not contain "muse", so only
        // map 200 comes back.
        SparseArray<HashMap<String, String>> cats = mapList.select(new String[]{"map_id", "map_name_de"},
                "map_name_de LIKE ? OR map_name_de LIKE ?", new String[]{"%muse%", "%Muse%"}, null, null, null, "2");
        assertEquals(1, cats.size());
        assertEquals("200", cats.get(0).get("map_id"));
        // A guide language without its column (map_name_zz) gives no rows instead of an error.
        assertEquals(0, mapList.select(new String[]{"map_id", "map_name_zz"}, "type_id=? OR type_id=?",
                new String[]{"4", "19"}).size());
        mapList.closeDatabase();

        // SearchHelper.java:413
        HotelsTable hotels = new HotelsTable(context, cityDb);
        // 'Hotel Rhein' is the only hotel, and both patterns match it.
        assertEquals("h1", hotels.select(new String[]{"name", "latitude", "longitude", "server_id", "address"},
                "name LIKE ? OR name LIKE ?", new String[]{"%rhein%", "%Rhein%"}, null, null, null, "2").get(0).get("server_id"));
        hotels.closeDatabase();

        // SearchHelper.java:709 (version >= 5): words joined without separators.
        AddressTable address = new AddressTable(context, cityDb);
        // The pattern has a wildcard only in front, so a value must end in "hohe28". 'hohepforte2'
        // is therefore left out, though it shares the prefix.
        SparseArray<HashMap<String, String>> found = address.select(new String[]{"latitude", "longitude", "msa_address"},
                "msa_search LIKE ?", new String[]{"%hohe28"}, null, null, null, "2");
        address.closeDatabase();
        assertEquals(1, found.size());
        assertEquals("Hohe Straße 28", found.get(0).get("msa_address"));

        // SearchHelper.java:524: full-text search when markers_virtual exists.
        MarkersVirtualTable virtual = new MarkersVirtualTable(context, cityDb);
        assertTrue(virtual.isTableExists());
        // Each prefix token must match a word. The unicode61 tokenizer folds case, so 'Old Town
        // Hall' matches. The 'Dom' rows do not, and the other-language rows were never copied in.
        // The server_id column of an FTS table has no type, so the stored 12 is read back as the
        // text "12".
        SparseArray<HashMap<String, String>> hits = virtual.select(new String[]{"latitude", "longitude", "name", "server_id"},
                "name MATCH ?", new String[]{"old* town*"}, null, null, null, "250");
        virtual.closeDatabase();
        assertEquals(1, hits.size());
        assertEquals("12", hits.get(0).get("server_id"));
    }

    @Test
    public void optionalTableOfACityFileIsNotCreated() {
        // Dropping the full-text table through a separate connection, and closing it, means
        // MarkersVirtualTable later sees a file without markers_virtual.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(cityDb, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE markers_virtual");
        db.close();
        // SearchHelper.java:564: without the FTS table the LIKE search is used; the check must not
        // make an empty table in the downloaded file.
        MarkersVirtualTable virtual = new MarkersVirtualTable(context, cityDb);
        assertFalse(virtual.isTableExists());
        // Both checks must be false. A table made by the first check would make the second one
        // true.
        assertFalse(virtual.isTableExistsWithoutCreating());
        virtual.closeDatabase();
    }

    @Test
    public void versionCategoriesAndRestaurants() {
        // Helper.java:128: the city file's data version.
        VersionTable version = new VersionTable(context, cityDb);
        assertTrue(version.isTableExists());
        // The sqlite value comes back as a string, so it is parsed to compare with the inserted
        // 10.
        assertEquals(10, (int) Integer.valueOf(version.select(new String[]{"sqlite"}).get(0).get("sqlite")));
        version.closeDatabase();

        // MarkersHelper.java:318 and :372: a category's attractions and the category names.
        CatsTable cats = new CatsTable(context, cityDb);
        // cat_id 1 has two en rows (server_id 11 and 12) and one de row, so the language filter
        // leaves 2.
        assertEquals(2, cats.select(new String[]{"server_id"}, "cat_id=? AND lang=?", new String[]{"1", "en"}).size());
        cats.closeDatabase();
        AttrCatsTable names = new AttrCatsTable(context, cityDb);
        // Only one catname row has lang 'de', so get(0) is 'Kirchen'.
        assertEquals("Kirchen", names.select(new String[]{"name", "cat_id"}, "lang=?", new String[]{"de"}).get(0).get("name"));
        names.closeDatabase();

        // MarkersHelper.java:433: every restaurant with all its columns.
        RestaurantsTable restaurants = new RestaurantsTable(context, cityDb);
        HashMap<String, String> row = restaurants.select(RestaurantsTable.columns).get(0);
        restaurants.closeDatabase();
        assertEquals("Am Hof 12", row.get("formattedAddress"));
        // ratingPlus is a TEXT column in fousquare, so '8.4' comes back exactly as written, with
        // no float rounding.
        assertEquals("8.4", row.get("ratingPlus"));
    }

    @Test
    public void restaurantWithoutCoordinatesIsReadAtZero() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(cityDb, null, SQLiteDatabase.OPEN_READWRITE);
        // Only name and server_id are given, so latitude and longitude stay NULL in this row.
        db.execSQL("INSERT INTO fousquare (name, server_id) VALUES ('Kiosk', 'f2')");
        db.close();
        // MarkersHelper.getRestaurants feeds the main menu's restaurants and the picture download.
        ArrayList<Restaurant> restaurants = new MarkersHelper(context).getRestaurants("7");
        assertEquals(2, restaurants.size());
        // Index 1 takes the kiosk to be read after Brauhaus, which is the rowid order of the two
        // inserts.
        Restaurant kiosk = restaurants.get(1);
        assertEquals("f2", kiosk.getServerId());
        // A delta of 0 requires the NULL coordinates to become exactly 0.
        assertEquals(0, kiosk.getLatitude(), 0);
        assertEquals(0, kiosk.getLongitude(), 0);
    }
}
