/*
 * Runs a staged place search for a query and reports results to the host screen through the
 * OnSearch callbacks. startSearch empties the shared pointItems list and starts a chain of
 * AsyncTasks. Each onPostExecute appends its rows and starts the next stage: map categories,
 * hotels, markers by name, typed coordinates, and then addresses. Addresses come either from the
 * local database or from the host's online search, and parseAddressJson is the entry point that
 * takes a geocoder response. The accumulated list is then written to EasySearchTable by
 * savePointsToDb, and searchFinished hides the loader, clears isSearchInProgress, replays any
 * query the host has queued and shows the list or a no-results view. Lookups use full-text MATCH
 * when a virtual table exists and LIKE patterns when it does not.
 */
package com.beldario.cityguides.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.beldario.cityguides.database.AddressTable;
import com.beldario.cityguides.database.AddressVirtualTable;
import com.beldario.cityguides.database.EasySearchHistoryTable;
import com.beldario.cityguides.database.EasySearchTable;
import com.beldario.cityguides.database.HotelsTable;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.database.MarkersVirtualTable;
import com.beldario.cityguides.database.VersionTable;
import com.beldario.cityguides.interfaces.OnSearch;
import com.beldario.cityguides.map_module.search.AddressItem;
import com.beldario.cityguides.map_module.search.PointItem;
import com.beldario.cityguides.network.address_search.BingResultParser;
import com.beldario.cityguides.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * All stages append to the one pointItems list, and startSearch, startSearchNoQuery and setHistory
 * clear it, so only one chain should be writing to it at a time; isSearchInProgress marks that
 * window.
 */
public class SearchHelper {
    private final String  LOG_TAG = "SearchHelper";
    /**
     * Result list shared by every stage. It is filled on the UI thread in each onPostExecute and
     * read on a worker thread by savePointsToDb when the rows are written out.
     */
    private ArrayList<PointItem> pointItems = new ArrayList<>();
    private Context context;
    /**
     * Set true by startSearch and startSearchNoQuery and set back to false only in searchFinished.
     * It is public, so other classes can read whether a chain is still running.
     */
    public boolean isSearchInProgress = false;
    /**
     * The context cast to OnSearch in the constructor. Every UI effect and the analytics event of
     * a search go through it.
     */
    private OnSearch onSearch;
    private String mainDbFileName;
    /**
     * Passed as the SQL row limit for the LIKE-based offline address lookups, so each of them
     * returns at most 2 rows. The category and hotel stages use their own literal "2".
     */
    final String OFFLINE_ADDRESS_LIMIT = "2";
    /**
     * Row limit for the full-text name searches and for the full-text address search: up to 250
     * rows each.
     */
    final String SEARCH_BY_NAME_LIMIT = "250";
    /**
     * Queries shorter than this are searched offline even when a network is present. For example,
     * "main 1" (6 chars) stays local, while "main 12" (7 chars) goes to the host's online search.
     */
    final int ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT = 7;
    /**
     * Value of the sqlite column in VersionTable, read once in the constructor. It stays 0 when
     * the table or row is missing, and setHistory only falls back to map list entries when it is
     * at least 7.
     */
    int currentVersion = 0;
    /**
     * Suffix for localized column names, so "ru" selects map_name_ru. An empty value yields the
     * bare column name map_name_.
     */
    private String lang = "";

    /**
     * Fails fast with a ClassCastException unless the context implements OnSearch. It also reads
     * the schema version; a non-numeric sqlite value makes Integer.valueOf throw
     * NumberFormatException out of the constructor.
     */
    public SearchHelper(Context context, String mainDbFileName, String lang) {
        Log.d(LOG_TAG, "mainDbFileName = " +mainDbFileName);
        this.context = context;
        this.lang = lang;
        try {
            onSearch = (OnSearch)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSearch");
        }
        this.mainDbFileName = mainDbFileName;

        VersionTable versionTable = new VersionTable(context, mainDbFileName);
        if(versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> result = versionTable.select(new String[]{"sqlite"});
            if(result != null && result.size() != 0) currentVersion = Integer.valueOf(result.get(0).get("sqlite"));
        }
        // Closed whether or not the table existed, so construction leaves no version table handle
        // open.
        versionTable.closeDatabase();
    }

    /**
     * Resets state and starts the stage chain. A null query is ignored and leaves the flag and
     * loader as they were. searchFinished also uses this method to run a queued query.
     */
    public void startSearch(String query) {
        if (query == null) return;
        // The analytics event fires only for queries of exactly 5 characters. Shorter or longer
        // queries start the search without it.
        if (query.length() == 5) {
            onSearch.sendEvent("easy search", "start search", query);
        }
        isSearchInProgress = true;
        onSearch.setLoaderVisibility(View.VISIBLE);
        onSearch.setGetMarkersFromSearch(false);
        // Emptied before the first stage, so rows from an earlier completed search are not mixed
        // into this one.
        pointItems.clear();
        searchByCategories(query);
    }

    /**
     * Calls delete() on EasySearchTable only when the table exists. It runs on the caller's
     * thread, before savePointsToDb starts inserting the new rows.
     */
    protected void clearDatabase() {
        EasySearchTable easySearchTable = new EasySearchTable(context);
        if (easySearchTable.isTableExists()) easySearchTable.delete();
        easySearchTable.closeDatabase();
    }

    /**
     * Loads the map list, ordered by map_name descending, as items that carry only a map id and a
     * name, then starts setHistory.
     */
    private void setCategories() {
        /*** Set categories ***/
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> getCategories = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                MapList mapListTable = new MapList(context, mainDbFileName);
                SparseArray<HashMap<String, String>> result = null;
                if (mapListTable.isTableExists())
                    result = mapListTable.select(new String[]{"map_id", "map_name"}, "map_name DESC");
                return result;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {

                    for (int i = 0; i < results.size(); i++) {
                        PointItem item = new PointItem();
                        HashMap<String, String> point = results.get(i);
                        item.setMapId(point.get("map_id"));
                        item.setName(point.get("map_name"));
                        pointItems.add(item);
                    }
                }
                setHistory();
            }
        };

        // Before Honeycomb, execute() already runs tasks on a pool. From Honeycomb on it runs them
        // one at a time, so the thread pool executor is named explicitly; the same pattern recurs
        // below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getCategories.execute();
        else
            getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Writes the accumulated pointItems into EasySearchTable in one transaction. Afterwards it
     * either tells the host that search was pressed on the keyboard or finishes the search. The
     * offline address stage, parseAddressJson and setHistory all call it with false, which leads
     * into searchFinished.
     */
    public void savePointsToDb(final boolean isSearchPressFromKeyboard) {
        Log.d(LOG_TAG, "savePointsToDb");
        // Runs synchronously before the task is started, so the previous rows are handled before
        // any new row is inserted.
        clearDatabase();
        AsyncTask<Void, Void, Void> saveToDbAsync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EasySearchTable easySearchTable = new EasySearchTable(context);
                // Needed because clearDatabase only acts on a table that already exists, and the
                // inserts below need one.
                easySearchTable.createTableIfNotExists();
                try { // begin transaction
                    easySearchTable.beginTransaction();
                    // Null strings become empty strings, so every column gets a value. For
                    // example, a hotel item has no map id and is stored with map_id "", and a
                    // category item has no coordinates and is stored with latitude and longitude
                    // 0.
                    for (PointItem point : pointItems) {
                        ContentValues values = new ContentValues();
                        if (point.getName() != null) values.put("name", point.getName());
                        else values.put("name", "");
                        if (point.getAddress() != null) values.put("address", point.getAddress());
                        else values.put("address", "");
                        if (point.getServerId() != null) {
                            Log.d(LOG_TAG, "");
                            values.put("server_id", point.getServerId());
                        } else values.put("server_id", "");
                        if (point.getLatitude() != 0) values.put("latitude", point.getLatitude());
                        else values.put("latitude", 0);
                        if (point.getLongitude() != 0) values.put("longitude", point.getLongitude());
                        else values.put("longitude", 0);
                        if (point.getMapId() != null) values.put("map_id", point.getMapId());
                        else values.put("map_id", "");
                        // Stores whether the item came from setHistory (true) or from a live
                        // search stage.
                        values.put("is_history", point.getHistory());
                        easySearchTable.insert(values);
                        values.clear();
                    }
                    // Reached only when every insert succeeded. If an insert throws, this is
                    // skipped and the batch is not marked successful before the transaction ends
                    // in finally.
                    easySearchTable.setTransactionSuccessful();
                } finally {
                    // The guard skips endTransaction when no transaction is open, for example when
                    // beginTransaction itself failed.
                    if (easySearchTable.inTransaction()) {
                        easySearchTable.endTransaction();
                    }
                    //end transaction
                }
                easySearchTable.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // On the keyboard path, searchFinished is not called, so the loader and
                // isSearchInProgress are left for the host to handle.
                if (isSearchPressFromKeyboard) onSearch.searchPressFromKeyboard();
                else searchFinished();
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            saveToDbAsync.execute();
        else
            saveToDbAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Handles an empty-query search without reading the database. The list is emptied, the host
     * decides what to show through checkNoQueryType, and searchFinished runs at once. With the
     * list empty, setAdapter ends in showNoResults unless the host reports the search closed.
     */
    public void startSearchNoQuery() {
        isSearchInProgress = true;
        onSearch.setGetMarkersFromSearch(false);
        pointItems.clear();
        onSearch.checkNoQueryType();
        searchFinished();
    }

    /**
     * Builds a suggestion list of up to two entries from EasySearchHistoryTable, newest first by
     * _id DESC, each marked as history. It then saves them and finishes through
     * savePointsToDb(false).
     */
    private void setHistory() {
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> getHistoryAsync = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                EasySearchHistoryTable historyTable = new EasySearchHistoryTable(context);
                historyTable.createTableIfNotExists();
                SparseArray<HashMap<String, String>> results = historyTable.select(historyTable.ALL_COLUMNS, "_id DESC");
                historyTable.closeDatabase();
                // With no history rows and a schema version of at least 7, map list rows with
                // type_id 4 or 19 are used instead. The localized map_name_<lang> value is copied
                // into a name key, so onPostExecute reads both sources the same way. Below version
                // 7, the empty result is returned unchanged.
                if(results.size() == 0){
                    MapList listTable = new MapList(context, mainDbFileName);
                    if(currentVersion >= 7){
                        results = listTable.select(new String[]{"map_id", "map_name_"+lang}, "type_id=? OR type_id=?", new String[]{"4", "19"});
                        for(int i = 0; i < results.size(); i++){
                            HashMap<String, String> temp = results.get(i);
                            temp.put("name", temp.get("map_name_"+lang));
                            results.append(i, temp);
                        }
                    }
                }
                return results;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                // Starts from an empty list, so only the entries added below are saved.
                pointItems.clear();
                if (results != null && results.size() > 0) {
                    // Caps the items at two. With 5 rows only the first two, the newest by _id,
                    // are used; with 1 row, only that one.
                    int size = 2;
                    if(results.size() < 2) size = results.size();
                    for (int i = 0; i < size; i++) {
                        PointItem item = new PointItem();
                        HashMap<String, String> point = results.get(i);
                        Log.d(LOG_TAG, "item= "+point);
                        item.setName(point.get("name"));
                        // Missing or unparsable coordinates leave the item at 0. For example, the
                        // map list rows carry no latitude or longitude key at all, so the setters
                        // are not called.
                        if (point.get("latitude") != null) {
                            double lat = 0;
                            try {
                                lat = Double.parseDouble(point.get("latitude"));
                            } catch (NumberFormatException ex) {
                            }
                            item.setLatitude(lat);
                        }
                        if (point.get("longitude") != null) {
                            double lon = 0;
                            try {
                                lon = Double.parseDouble(point.get("longitude"));
                            } catch (NumberFormatException ex) {
                            }
                            item.setLongitude(lon);
                        }
                        if (point.get("server_id") != null) {
                            item.setServerId(point.get("server_id"));
                        }
                        if (point.get("map_id") != null) {
                            item.setMapId(point.get("map_id"));
                        }
                        if (point.get("address") != null) {
                            item.setAddress(point.get("address"));
                        }
                        item.setHistory(true);
                        pointItems.add(item);
                    }
                }
                savePointsToDb(false);
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getHistoryAsync.execute();
        else
            getHistoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Ends a chain. The loader is hidden and the flag cleared before startSearch, so a query
     * stored on the host with setTempQuery runs as a fresh search; startSearch returns at once
     * when that query is null. The temp query is then cleared so it runs only once, and setAdapter
     * shows the outcome.
     */
    private void searchFinished() {
        Log.d(LOG_TAG, "searchFinished");
        onSearch.setLoaderVisibility(View.GONE);
        isSearchInProgress = false;
        // Runs after the flag reset, so a queued query starts as a new search that sets the flag
        // and the loader again.
        startSearch(onSearch.getTempQuery());
        onSearch.setTempQuery(null);
        setAdapter();
    }

    /**
     * Tries to read the query as a latitude and longitude pair. If both parse, one item named
     * after them is added. The method then always moves on to the address stage with the original
     * query.
     */
    private void searchByCoordinates(String query) {
        Log.d(LOG_TAG, "searchByCoordinates");

        // For "59,93, 30,31", ", " becomes a space, giving "59,93 30,31". The characters before
        // the first space form lat "59,93", and the rest, including that space, form lon " 30,31".
        // Decimal commas then become dots, and parseDouble, which ignores surrounding whitespace,
        // yields 59.93 and 30.31.
        char[] chars = query.replaceAll(", ", " ").toCharArray();
        String lat = "", lon = "";
        boolean space = false;
        for (char ch : chars) {
            if (ch == ' ') space = true;
            if (!space) lat += ch;
            else lon += ch;
        }
        lat = lat.replaceAll(",", ".");
        lon = lon.replaceAll(",", ".");
        // -1 marks a failed parse, so a coordinate that is exactly -1 adds no item. A query with
        // no space leaves lon empty, which fails to parse.
        double latitude = -1, longitude = -1;
        try {
            latitude = Double.parseDouble(lat);
        } catch (NumberFormatException e) {
            Log.d(LOG_TAG, "NumberFormatException 1");
        }
        try {
            longitude = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            Log.d(LOG_TAG, "NumberFormatException 2");
        }
        if (latitude != -1 && longitude != -1) {
            PointItem item = new PointItem();
            item.setLatitude(latitude);
            item.setLongitude(longitude);
            item.setName(latitude + ", " + longitude);
            pointItems.add(item);
        }
        Log.d(LOG_TAG, "latitude = " + latitude);
        Log.d(LOG_TAG, "longitude = " + longitude);
        startSearchByAddress(query);
    }

    /**
     * Does nothing once the host reports the search UI closed. Otherwise the host either binds the
     * current pointItems or shows its no-results view.
     */
    private void setAdapter() {
        Log.d(LOG_TAG, "setAdapter");
        if (onSearch.isSearchClosed()) return;
        if (pointItems != null && pointItems.size() > 0) {
            onSearch.setAdapter();
        } else {
            Log.d(LOG_TAG, "No results");
            onSearch.showNoResults();
        }
    }

    /**
     * First stage. It finds up to two map list entries whose localized name contains the query,
     * then passes control to searchByHotels whatever the outcome.
     */
    private void searchByCategories(final String query) {
        Log.d(LOG_TAG, "Start search categories");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> getPoisAsync = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                // Both the query as typed and a copy with its first letter capitalized are tried.
                // "park" gives "%Park%" and "%park%", which matters because SQLite LIKE folds case
                // only for ASCII letters.
                String q = "";
                if (!query.equals("")) {
                    q = query.substring(0, 1).toUpperCase() + query.substring(1);
                }
                SparseArray<HashMap<String, String>> results = new SparseArray<>();
                MapList mapListTable = new MapList(context, mainDbFileName);
                if (mapListTable.isTableExists()) {
                    // An empty query gives "%%", which matches every name, so up to two entries
                    // are added anyway. The trailing "2" limits the rows.
                    results = mapListTable.select(new String[]{"map_name_" + lang, "map_id"}, "map_name_" + lang + " LIKE ? OR map_name_" + lang + " LIKE ?", new String[]{"%" + q + "%", "%" + query + "%"}, null, null, null, "2");
                }
                mapListTable.closeDatabase();
                return results;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        PointItem item = new PointItem();
                        HashMap<String, String> point = results.get(i);
                        item.setMapId(point.get("map_id"));
                        item.setName(point.get("map_name_" + lang));
                        pointItems.add(item);
                    }
                }
                // Called even when nothing matched, so every stage runs for every non-null query.
                searchByHotels(query);
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getPoisAsync.execute();
        else
            getPoisAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Second stage. It uses the same two LIKE patterns against hotel names with a limit of 2, adds
     * name, address, server id and coordinates, then starts searchByName.
     */
    private void searchByHotels(final String query) {
        Log.d(LOG_TAG, "Start search hotels");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> getPoisAsync = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                String q = "";
                if (!query.equals("")) {
                    q = query.substring(0, 1).toUpperCase() + query.substring(1);
                }
                SparseArray<HashMap<String, String>> results = new SparseArray<>();
                HotelsTable hotelsTable = new HotelsTable(context, mainDbFileName);
                if (hotelsTable.isTableExists()) {
                    results = hotelsTable.select(new String[]{"name", "latitude", "longitude", "server_id", "address"}, "name LIKE ? OR name LIKE ?", new String[]{"%" + q + "%", "%" + query + "%"}, null, null, null, "2");
                }
                hotelsTable.closeDatabase();
                return results;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        PointItem item = new PointItem();
                        HashMap<String, String> point = results.get(i);
                        item.setName(point.get("name"));
                        item.setAddress(point.get("address"));
                        item.setServerId(point.get("server_id"));
                        // Coordinates that fail to parse stay 0 on the item.
                        double lat = 0, lon = 0;
                        try {
                            lat = Double.parseDouble(point.get("latitude"));
                        } catch (NumberFormatException ex) {}
                        try {
                            lon = Double.parseDouble(point.get("longitude"));
                        } catch (NumberFormatException ex) {
                        }
                        item.setLatitude(lat);
                        item.setLongitude(lon);
                        pointItems.add(item);
                    }
                }
                searchByName(query);
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getPoisAsync.execute();
        else
            getPoisAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Splits the query into words at single spaces. A space that arrives while the current word is
     * empty is kept as a character, so leading or repeated spaces end up inside the next word: "a
     * b" gives ["a", " b"]. An empty query gives an empty list.
     */
    private ArrayList<String> separateQueryByWords(String query){
        ArrayList<String> queryByWords = new ArrayList<>();
        char[] chars = query.toCharArray();
        String temp = "";
        for(char ch : chars){
            if(ch == ' ' && !temp.equals("")){
                queryByWords.add(temp);
                temp = "";
            }
            else temp += ch;
        }
        if(!temp.equals("")) queryByWords.add(temp);
        return queryByWords;
    }

    /**
     * Expands the words into case variants: all lower, first word capitalized, all upper, and
     * every word capitalized. A single word skips the last variant, which would equal the second.
     * At least one word is needed, because index 0 is read directly.
     */
    private String[] getQueryValuesByWords(ArrayList<String> queryByWords, boolean stars){
        String[] queryValues = new String[4];
        if(queryByWords.size() == 1) queryValues = new String[3];
        for (int i = 0; i < queryValues.length; i++) {
            String temp = "";
            if (i == 0) {
                temp = queryByWords.get(0).toLowerCase();
                for (int j = 1; j < queryByWords.size(); j++)
                    temp += " " + queryByWords.get(j).toLowerCase();
            }
            if (i == 1) {
                temp = queryByWords.get(0).substring(0, 1).toUpperCase() + queryByWords.get(0).substring(1).toLowerCase();
                for (int j = 1; j < queryByWords.size(); j++)
                    temp += " " + queryByWords.get(j).toLowerCase();
            }
            if (i == 2) {
                temp = queryByWords.get(0).toUpperCase();
                for (int j = 1; j < queryByWords.size(); j++)
                    temp += " " + queryByWords.get(j).toUpperCase();
            }
            if (i == 3) {
                temp = queryByWords.get(0).substring(0, 1).toUpperCase() + queryByWords.get(0).substring(1).toLowerCase();
                for (int j = 1; j < queryByWords.size(); j++)
                    temp += " " + queryByWords.get(j).substring(0, 1).toUpperCase() + queryByWords.get(j).substring(1).toLowerCase();
            }

            // For ["nevsky","pr"] with stars false, the values are "%nevsky pr%", "%Nevsky pr%",
            // "%NEVSKY PR%" and "%Nevsky Pr%", one per LIKE placeholder. With stars true, each
            // becomes a quoted phrase ending in a prefix, such as "nevsky pr*".
            if(stars) queryValues[i] = "\""+temp + "*\"";
            else queryValues[i] = "%" + temp + "%";
        }
        // A MATCH takes a single argument, so the phrases are merged into one full-text expression
        // joined by OR, for example "nevsky pr*" OR "Nevsky pr*" OR "NEVSKY PR*" OR "Nevsky Pr*".
        if(stars){
            String[] newValues = new String[1];
            newValues[0] = queryValues[0];
            for(int i = 1; i < queryValues.length; i++) newValues[0] += " OR " +queryValues[i];
            return newValues;
        }
        else return queryValues;
    }

    /**
     * Full-text name search for device languages other than the six handled below. It matches any
     * case variant of the whole query as a phrase whose last word is a prefix, returning up to 250
     * rows.
     */
    private SparseArray<HashMap<String, String>> searchByNameWithVirtualTable(String query, MarkersVirtualTable markersVirtualTable){
        Log.d(LOG_TAG, "Search by name. Virtual table existing");
        String[] columns = {"latitude", "longitude", "name", "server_id"};
        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= "+ queryByWords);
        String[] queryValues = getQueryValuesByWords(queryByWords, true);
        for(String temp : queryValues) Log.d(LOG_TAG, "queryValues= "+ temp);
        return markersVirtualTable.select(columns, "name MATCH ?", queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Full-text name search for en, de, es, fr, pt and it. Each word gets a trailing *, so "nevsky
     * pr" becomes "nevsky* pr*", which requires a term starting with each word, in any order. No
     * case variants are built here.
     */
    private SparseArray<HashMap<String, String>> searchByNameWithVirtualTableAngloSaks(String query, MarkersVirtualTable markersVirtualTable){
        Log.d(LOG_TAG, "Search by name for anglosaks. Virtual table existing");
        String[] columns = {"latitude", "longitude", "name", "server_id"};
        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= "+ queryByWords);
        String[] queryValues = new String[1];
        queryValues[0] = queryByWords.get(0)+"*";
        for(int i = 1; i < queryByWords.size(); i++){
            queryValues[0] = queryValues[0]+" "+queryByWords.get(i)+"*";
        }
        Log.d(LOG_TAG, "queryValues= "+ queryValues[0]);
        return markersVirtualTable.select(columns, "name MATCH ?", queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Fallback when the full-text table is missing. It builds one "name LIKE ?" per case variant,
     * joined by OR, which gives 3 placeholders for one word and 4 otherwise, matching the length
     * of queryValues.
     */
    private SparseArray<HashMap<String, String>> searchByNameNoVirtualTable(String query, MarkersTable markersTable){
        Log.d(LOG_TAG, "Search by name. No virtual table");
        String[] columns = {"latitude", "longitude", "name", "server_id"};
        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= "+ queryByWords);
        String[] queryValues = getQueryValuesByWords(queryByWords, false);
        for(String temp : queryValues) Log.d(LOG_TAG, "queryValues= "+ temp);
        String query3 = "name LIKE ?";
        for(int i = 1; i < queryValues.length; i++){
            query3 += " OR name LIKE ?";
        }
        Log.d(LOG_TAG, "keyQuery= "+query3);
        return markersTable.select(columns, query3, queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Third stage. It chooses the full-text or LIKE search depending on whether the markers
     * virtual table exists, checked without creating it. It adds up to 250 markers, then runs
     * searchByCoordinates.
     */
    private void searchByName(final String query) {
        Log.d(LOG_TAG, "Start search by name");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchByNameAsync = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                SparseArray<HashMap<String, String>> results;
                MarkersVirtualTable markersVirtualTable = new MarkersVirtualTable(context, mainDbFileName);
                if (markersVirtualTable.isTableExistsWithoutCreating()) {
                    /*** Virtual table existing ***/

                    String language = Locale.getDefault().getLanguage();
                    if(language.equals("en") || language.equals("de")
                            || language.equals("es") || language.equals("fr") || language.equals("pt") || language.equals("it")){
                        results = searchByNameWithVirtualTableAngloSaks(query, markersVirtualTable);
                    }
                    else results = searchByNameWithVirtualTable(query, markersVirtualTable);
                } else {
                    /*** No virtual table ***/
                    MarkersTable markersTable = new MarkersTable(context, mainDbFileName);
                    results = searchByNameNoVirtualTable(query, markersTable);
                    markersTable.closeDatabase();
                }
                // Closed on both paths, including the one that searched the plain markers table.
                markersVirtualTable.closeDatabase();
                return results;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        PointItem item = new PointItem();
                        HashMap<String, String> point = results.get(i);
                        item.setName(point.get("name"));
                        double lat = 0, lon = 0;
                        try {
                            lat = Double.parseDouble(point.get("latitude"));
                        } catch (NumberFormatException ex) {
                        }
                        item.setLatitude(lat);
                        try {
                            lon = Double.parseDouble(point.get("longitude"));
                        } catch (NumberFormatException ex) {
                        }
                        item.setLongitude(lon);
                        item.setServerId(point.get("server_id"));
                        pointItems.add(item);
                    }
                }
                searchByCoordinates(query);
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            searchByNameAsync.execute();
        else
            searchByNameAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * The offline lookup runs when there is no active network or the query is under 7 characters.
     * Otherwise the host performs the online search, and this chain does not continue here;
     * parseAddressJson is the shown way to append geocoder results and save them.
     */
    private void startSearchByAddress(String query) {
        Log.d(LOG_TAG, "startSearchByAddress");
        if (!isNetworkConnected() || query.length() < ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT) searchByAddressOffline(query);
        else {
            onSearch.searchByAddress(query);
        }
    }

    /**
     * LIKE-based address search used when AddressVirtualTable is missing, returning at most 2
     * rows. Its strategy depends on whether AddressTable exists and on the schema version, which
     * is read again here. With no AddressTable, markers are matched on their address column
     * instead.
     */
    private SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable(String query){
        // Lowercased query with spaces turned into underscores, plus a copy with its first letter
        // capitalized. Only the branch for zero or five-plus words uses them: "a b c d e" gives
        // "a_b_c_d_e" and "A_b_c_d_e".
        String underscoredQuery = query.toLowerCase().replace(" ", "_");
        String newQuery = "";
        if (!underscoredQuery.equals("")) {
            newQuery = underscoredQuery.substring(0, 1).toUpperCase() + underscoredQuery.substring(1);
            newQuery = newQuery.replace(" ", "_");
            Log.d(LOG_TAG, "newQuery= " + newQuery);
        }
        // A local copy that hides the field of the same name, read fresh from VersionTable with
        // the same 0 default.
        int currentVersion = 0;
        VersionTable versionTable = new VersionTable(context, mainDbFileName);
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> result = versionTable.select(new String[]{"sqlite"});
            if(result != null && result.size() != 0) currentVersion = Integer.valueOf(result.get(0).get("sqlite"));
        }
        versionTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(context, mainDbFileName);
        SparseArray<HashMap<String, String>> results = new SparseArray<>();
        AddressTable addressTable = new AddressTable(context, mainDbFileName);
        if (addressTable.isTableExists()) {
            // From version 5, the search runs against msa_search using reordered words. Older
            // schemas use a contains match on msa_address with the raw query.
            if (currentVersion >= 5) {
                // Strip street type words so only the significant parts of the address are matched
                String addressQuery = query.toLowerCase().replace("-", "");
                // A street type is removed only when it has a space on both sides. "nevsky avenue
                // 28" becomes "nevsky 28", while a type at the very start or end of the query
                // stays. Hyphens are dropped and the text lowercased first, which is why the list
                // entries are lowercase.
                addressQuery = addressQuery
                        .replace(" " + "проспект" + " ", " ")
                        .replace(" " + "улица" + " ", " ")
                        .replace(" " + "набережная" + " ", " ")
                        .replace(" " + "набережная" + " ", " ")
                        .replace(" " + "аллея" + " ", " ")
                        .replace(" " + "бульвар" + " ", " ")
                        .replace(" " + "дорога" + " ", " ")
                        .replace(" " + "линия" + " ", " ")
                        .replace(" " + "луч" + " ", " ")
                        .replace(" " + "переулок" + " ", " ")
                        .replace(" " + "площадь" + " ", " ")
                        .replace(" " + "проезд" + " ", " ")
                        .replace(" " + "разъезд" + " ", " ")
                        .replace(" " + "ряд" + " ", " ")
                        .replace(" " + "территория" + " ", " ")
                        .replace(" " + "тракт" + " ", " ")
                        .replace(" " + "тупик" + " ", " ")
                        .replace(" " + "шоссе" + " ", " ")
                        .replace(" " + "alley" + " ", " ")
                        .replace(" " + "lane" + " ", " ")
                        .replace(" " + "road" + " ", " ")
                        .replace(" " + "avenue" + " ", " ")
                        .replace(" " + "street" + " ", " ")
                        .replace(" " + "stra\u00dfe" + " ", " ")
                        .replace(" " + "calle" + " ", " ")
                        .replace(" " + "rua" + " ", " ")
                        .replace(" " + "rue" + " ", " ");
                // Same word split as separateQueryByWords, including spaces carried into the next
                // word.
                ArrayList<String> myQueries = new ArrayList<>();
                String tempQuery = "";
                char[] chars = addressQuery.toCharArray();
                for (char ch : chars) {
                    if (ch == ' ') {
                        Log.d(LOG_TAG, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            myQueries.add(tempQuery);
                            tempQuery = "";
                            continue;
                        }
                    }
                    tempQuery += ch;
                }

                if (!tempQuery.equals("")) myQueries.add(tempQuery);

                String[] columns = new String[]{"latitude", "longitude", "msa_address"};
                // The word count picks the patterns. Each branch first tries suffix patterns with
                // no trailing %, so msa_search must end with them, and only when that finds
                // nothing retries with a contains pattern.
                if (myQueries.size() == 1) {
                    Log.d(LOG_TAG, "One word in query");
                    Log.d(LOG_TAG, "myQueries.get(0)= " + myQueries.get(0));
                    results = addressTable.select(columns, "msa_search LIKE ?", new String[]{"%" + myQueries.get(0)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (results.size() == 0) {
                        results = addressTable.select(columns, "msa_search LIKE ?", new String[]{"%" + myQueries.get(0) + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 2) {
                    Log.d(LOG_TAG, "Two words in query");
                    results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ?"
                            , new String[]{"%" + myQueries.get(0) + myQueries.get(1), "%" + myQueries.get(1) + myQueries.get(0)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (results.size() == 0) {
                        results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ?"
                                , new String[]{"%" + myQueries.get(0) + myQueries.get(1) + "%", "%" + myQueries.get(1) + myQueries.get(0) + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 3) {
                    Log.d(LOG_TAG, "Three words in query");
                    results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                    "OR msa_search LIKE ?"
                            , new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2), "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0), "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2)
                            , "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1), "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0), "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (results.size() == 0) {
                        results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                        "OR msa_search LIKE ?"
                                , new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%", "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%", "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%"
                                , "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%", "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%", "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 4) {
                    // With four words, the first three are permuted in six orders and the fourth
                    // always stays last. The retry puts % before the fourth word, so other text
                    // may sit between them, yet msa_search must still end with it.
                    results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                    "OR msa_search LIKE ?"
                            , new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + myQueries.get(3), "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + myQueries.get(3)
                            , "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + myQueries.get(3), "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + myQueries.get(3)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (results.size() == 0) {
                        results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                        "OR msa_search LIKE ?"
                                , new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%" + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%" + myQueries.get(3), "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%" + myQueries.get(3)
                                , "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%" + myQueries.get(3), "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%" + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%" + myQueries.get(3)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else {
                    // Zero or five-plus words skip reordering and use a contains match on the
                    // underscored forms.
                    results = addressTable.select(columns, "msa_search LIKE ? OR msa_search LIKE ?"
                            , new String[]{"%" + underscoredQuery + "%", "%" + newQuery + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                }

            } else
                results = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_address LIKE ?", new String[]{"%" + query + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
        }
        else
            results = markersTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "address"}, "address LIKE ?", new String[]{"%" + query + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
        // Both tables are closed whichever branch ran.
        addressTable.closeDatabase();
        markersTable.closeDatabase();
        return results;
    }

    /**
     * Full-text address search where each word becomes a prefix term, so "main 12" is matched as
     * "main* 12*". It returns up to 250 rows, against 2 on the LIKE path.
     */
    private SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(String query, AddressVirtualTable addressVirtualTable){
        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= "+ queryByWords);

        String[] queryValues = new String[1];
        queryValues[0] = queryByWords.get(0)+"*";
        for(int i = 1; i < queryByWords.size(); i++){
            queryValues[0] = queryValues[0]+" "+queryByWords.get(i)+"*";
        }
        Log.d(LOG_TAG, "queryValues= "+ queryValues[0]);
        String[] columns = new String[]{"latitude", "longitude", "msa_address"};
        return addressVirtualTable.select(columns, "msa_search MATCH ?", queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Last offline stage. It uses the full-text address table when it exists and the LIKE search
     * otherwise, converts the rows into items, and saves them, which ends the chain in
     * searchFinished.
     */
    private void searchByAddressOffline(final String query) {
        Log.d(LOG_TAG, "Start search by address offline");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchByNameOneStealthAsync = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                SparseArray<HashMap<String, String>> results;
                AddressVirtualTable addressVirtualTable = new AddressVirtualTable(context, mainDbFileName);
                if (addressVirtualTable.isTableExistsWithoutCreating()) {
                    /***Virtual table exists***/
                    results = searchByAddressOfflineVirtualTableExisting(query, addressVirtualTable);
                } else {
                    /***Virtual table no exists***/
                    results = searchAddressOfflineWithoutVirtualTable(query);
                }
                addressVirtualTable.closeDatabase();
                return results;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        PointItem item = new PointItem();
                        HashMap<String, String> point = results.get(i);
                        // Marker rows from the path without an address table carry a name. Address
                        // rows only have msa_address, which then becomes the display name.
                        if (point.get("name") != null && !point.get("name").equals(""))
                            item.setName(point.get("name"));
                        else
                            item.setName(point.get("msa_address"));
                        double lat = 0, lon = 0;
                        try {
                            lat = Double.parseDouble(point.get("latitude"));
                        } catch (NumberFormatException ex) {
                        }
                        item.setLatitude(lat);
                        try {
                            lon = Double.parseDouble(point.get("longitude"));
                        } catch (NumberFormatException ex) {
                        }
                        item.setLongitude(lon);
                        // Keys absent from a row give null, so address rows get a null server id
                        // and marker rows a null address.
                        item.setServerId(point.get("server_id"));
                        item.setAddress(point.get("msa_address"));
                        pointItems.add(item);
                    }
                }
                savePointsToDb(false);
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            searchByNameOneStealthAsync.execute();
        else
            searchByNameOneStealthAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Turns a geocoder response into items, appends them to pointItems, then saves and finishes
     * through savePointsToDb(false). geoCoderType 1 selects the Bing parser and any other value
     * the Yandex one. A null response, or one that parses to nothing, adds no items but still
     * saves and finishes.
     */
    public void parseAddressJson(final String result, final int geoCoderType) {
        new AsyncTask<Void, Void, ArrayList<PointItem>>() {
            @Override
            protected ArrayList<PointItem> doInBackground(Void... params) {
                if (result == null) return null;
                ArrayList<AddressItem> addressItems;
                if (geoCoderType == 1) {
                    // bing
                    BingResultParser parser = new BingResultParser();
                    addressItems = parser.parseBingAddress(result);
                } else {
                    // yandex
                    YandexResultParser parser = new YandexResultParser();
                    addressItems = parser.parseYandexAddress(result);
                }

                if (addressItems != null && addressItems.size() > 0) {
                    ArrayList<PointItem> items = new ArrayList<>();
                    for (AddressItem temp : addressItems) {
                        PointItem item = new PointItem();
                        // Zero coordinates are not copied and leave the item's own value. The
                        // address also becomes the item's name.
                        if (temp.getLatitude() != 0) item.setLatitude(temp.getLatitude());
                        if (temp.getLongitude() != 0) item.setLongitude(temp.getLongitude());
                        if (temp.getAddress() != null) {
                            item.setAddress(temp.getAddress());
                            item.setName(temp.getAddress());
                        }
                        items.add(item);
                    }
                    // Reversed so that the parser's last item comes first among the appended
                    // results.
                    Collections.reverse(items);
                    return items;
                } else {
                    Log.d(LOG_TAG, "Parser is null");
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<PointItem> result) {
                if (result != null) {
                    for (PointItem item : result) {
                        pointItems.add(item);
                    }
                }
                savePointsToDb(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Treats any active network as connected. getActiveNetworkInfo returns null when no network is
     * active.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
