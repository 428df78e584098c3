/*
 * Search screen that shows one of three lists in a single ListView: the map catalogue, live search
 * results, or the history of picked points. A picked entry is opened on a map or handed back to a
 * calling activity. The activity implements OnSearch and passes itself to SearchHelper, which runs
 * the searches; setAdapter reads their results from EasySearchTable, and searchByAddress fetches
 * geocoder JSON in the background for searchHelper.parseAddressJson. The fields searchPoints,
 * mapIdes and historyPoints record which list is showing: setAdapter, setCatalog and setHistory
 * each fill their own field and null the other two, and the click listener and the history menu
 * toggle read them to decide what a row or a press means. Whether the activity was started for a
 * result decides the first list, whether the menu appears, and whether a picked point is returned
 * or opened.
 */
package com.beldario.cityguides.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.CatalogAdapter;
import com.beldario.cityguides.adapters.SearchAdapter;
import com.beldario.cityguides.database.EasySearchHistoryTable;
import com.beldario.cityguides.database.EasySearchTable;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.helper.AdsInterstitialHelper;
import com.beldario.cityguides.helper.BingKeys;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.LangHelper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.helpers.SearchHelper;
import com.beldario.cityguides.interfaces.OnSearch;
import com.beldario.cityguides.map_module.MapActivity;
import com.beldario.cityguides.map_module.MyLocationManager;
import com.beldario.cityguides.map_module.OfflineMapActivity;
import com.beldario.cityguides.map_module.search.PointItem;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SearchInOneActivity extends SubActivity implements OnSearch {

    private static final String TAG = "SearchInOneActivity";
    /**
     * Query length from which typing starts a real search; shorter text falls back to the no-query
     * listing.
     */
    private final int LIVE_SEARCH_CHAR_LIMIT = 3;
    /**
     * Holds text typed while a search is still running, so it can be read back through
     * getTempQuery.
     */
    private String tempQuery;
    private EditText editText;
    private ListView listView;
    private LinearLayout searchContainer;

    private Location lastLocation;
    private SearchHelper searchHelper;

    private ProgressBar progressBar;

    private Menu menu;
    /**
     * Geocoder identifiers passed to searchHelper.parseAddressJson so it knows which JSON layout
     * it receives.
     */
    public static final int YANDEX = 0;
    public static final int BING = 1;
    /**
     * Query of the running or last search; it is null while the catalogue is shown, which keeps
     * showNoResults from replacing the list.
     */
    private String currentQuery = null;
    private ArrayList<PointItem> searchPoints;
    private ArrayList<PointItem> historyPoints;
    /**
     * Catalogue rows keyed by position, as returned by MapList.select in setCatalog.
     */
    private SparseArray<HashMap<String, String>> mapIdes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_in_one);

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_in_one_toolbar);
        setSupportActionBar(toolbar);
        // The interstitial check gets the connectivity state so it can decide whether to show an
        // ad.
        AdsInterstitialHelper interstitialHelper = new AdsInterstitialHelper(this,
                myPreferencesManager);
        Helper helper = new Helper(this);
        boolean isInternetAvailable = helper.isInternetAvailable();
        interstitialHelper.checkAdAndShow(isInternetAvailable);

        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        String dbFileName = settings.getDbFileName(this, appId, TAG);
        String lang = helper.getLang(new LangHelper(myPreferencesManager));

        progressBar = (ProgressBar) findViewById(R.id.search_in_one_loader);

        listView = (ListView) findViewById(R.id.search_in_one_lv);
        // Reads the clicked row from whichever list is showing; only one of the three lists is
        // non-null at a time, so one block fills the values, and if none is set the empty strings
        // and 0,0 coordinates go through.
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = "", mapId = "", address = "";
                double lat = 0, lon = 0;
                String serverId = "";

                if (searchPoints != null && searchPoints.size() > 0) {
                    PointItem pointItem = searchPoints.get(position);
                    name = pointItem.getName();
                    mapId = pointItem.getMapId();
                    address = pointItem.getAddress();
                    lat = pointItem.getLatitude();
                    lon = pointItem.getLongitude();
                    serverId = pointItem.getServerId();
                }

                if (mapIdes != null && mapIdes.size() > 0) {
                    // position indexes the SparseArray as returned by setCatalog, matching the
                    // CatalogAdapter rows.
                    HashMap<String, String> map = mapIdes.get(position);
                    name = map.get("map_name_" + helper.getPersistLang());
                    mapId = map.get("map_id");
                    address = map.get("address");
                    String latString = map.get("latitude");
                    String lonString = map.get("longitude");
                    // Unparsable coordinates fall back to 0,0 rather than failing the click.
                    if (latString != null && lonString != null) {
                        try {
                            lat = Double.parseDouble(latString);
                            lon = Double.parseDouble(lonString);
                        } catch (NumberFormatException nfe) {
                            lat = 0;
                            lon = 0;
                        }
                    }
                    serverId = map.get("server_id");
                }

                if (historyPoints != null && historyPoints.size() > 0) {
                    PointItem pointItem = historyPoints.get(position);
                    name = pointItem.getName();
                    mapId = pointItem.getMapId();
                    address = pointItem.getAddress();
                    lat = pointItem.getLatitude();
                    lon = pointItem.getLongitude();
                    serverId = pointItem.getServerId();
                }

                itemClick(serverId, name, address, lat, lon, mapId);
            }
        };
        listView.setOnItemClickListener(itemListener);

        searchHelper = new SearchHelper(this, dbFileName, lang);
        // The anonymous MyLocationManager keeps lastLocation current; setAdapter and setHistory
        // use it to compute each point's distance.
        new MyLocationManager(this) {
            @Override
            public void onLocationAvailable(Location location) {
                lastLocation = location;
            }
        };
        // setBarParams sets the title before setDefIconToBar, which only sets the back arrow when
        // a title is present; prepareToolbar binds editText and searchContainer, which
        // displaySearchView in onResume relies on.
        setBarParams();
        setDefIconToBar();
        prepareToolbar();
        checkNoQueryType();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The history toggle menu is only inflated for a normal launch; when started for a result,
        // menu stays null and onOptionsItemSelected does nothing for that item.
        if (getCallingActivity() == null) {
            this.menu = menu;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.search_in_one, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_in_one_history: {
                if (menu != null) {
                    MenuItem menuItem = menu.findItem(R.id.search_in_one_history);
                    if (menuItem != null) {
                        // From the catalogue or search results, a press shows history and the icon
                        // becomes a folder; from history, a press shows the catalogue and the icon
                        // becomes a clock again.
                        if (historyPoints == null) {
                            menuItem.setIcon(R.drawable.ic_folder_white_24dp);
                            setHistory();
                        } else if (mapIdes == null) {
                            menuItem.setIcon(R.drawable.ic_history_white_24dp);
                            setCatalog();
                        }
                    }
                }
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareToolbar() {
        searchContainer = (LinearLayout) findViewById(R.id.search_in_one_container);
        editText = (EditText) findViewById(R.id.search_in_one_et);
        // The hint joins the address, category and name strings with commas, the last two
        // lowercased.
        String hint = getResources().getString(R.string.address) + ", " +
                getResources().getString(R.string.category).toLowerCase() + ", " +
                getResources().getString(R.string.name).toLowerCase();
        editText.setHint(hint);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus while no search is running refreshes the no-query listing.
                if (b && !searchHelper.isSearchInProgress) {
                    searchHelper.startSearchNoQuery();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // currentQuery is set when a search starts and cleared when a short text lists the
                // catalogue again; text typed during a running search goes to tempQuery.
                if (charSequence.toString().length() >= LIVE_SEARCH_CHAR_LIMIT) {
                    if (!searchHelper.isSearchInProgress) {
                        currentQuery = charSequence.toString();
                        searchHelper.startSearch(charSequence.toString());
                    } else {
                        tempQuery = charSequence.toString();
                    }
                } else {
                    // Example: deleting "abc" down to "ab" clears currentQuery and reruns the
                    // no-query listing; if a search is still running, the short text is ignored.
                    if (!searchHelper.isSearchInProgress) {
                        currentQuery = null;
                        searchHelper.startSearchNoQuery();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's search key opens every stored search result on the online map,
                // titled with currentQuery.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    openSearchResultsOnMap();
                    return true;
                }
                return false;
            }
        });

        ImageView clear = (ImageView) findViewById(R.id.search_in_one_clear);

        // Sets TextView's private cursor drawable field by reflection; any failure leaves the
        // default cursor in place.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(editText, R.drawable.cursor); //sets the custom cursor drawable through reflection
        } catch (Exception e) {
        }

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clear");
                // Clearing also nulls currentQuery, so a later empty result does not show the
                // no-results message.
                editText.setText("");
                currentQuery = null;
                setCatalog();
            }
        });
    }

    private void openSearchResultsOnMap() {
        Intent intent = new Intent(this, MapActivity.class);
        // The flag tells MapActivity to take its markers from the search table filled by the last
        // search.
        intent.putExtra("isNeedGetFromSearchTable", true);
        intent.putExtra("title", currentQuery);
        intent.putExtra("map_trigger", "online_map");
        startActivity(intent);
    }

    public void displaySearchView(boolean isVisibly) {
        if (isVisibly) {
            searchContainer.setVisibility(View.VISIBLE);
            editText.requestFocus();
            // After 200 ms a touch down and up are dispatched at the field's origin, so the field
            // behaves as if tapped and the soft keyboard can come up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                    editText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
        } else {
            closeKeyboard();
        }
    }

    @Override
    public void showNoResults() {
        Log.d(TAG, "showNoResults");
        // Without a query the list is left as it is, so an empty no-query result never replaces
        // the catalogue with the no-results text.
        if (currentQuery != null) {
            listView.setAdapter(null);
            findViewById(R.id.search_in_one_no_results).setVisibility(View.VISIBLE);
        }
    }

    public void hideNoResults() {
        Log.d(TAG, "hideNoResults");
        findViewById(R.id.search_in_one_no_results).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setAdapter() {
        Log.d(TAG, "setAdapter");
        hideNoResults();
        EasySearchTable db = new EasySearchTable(this);
        // Rows come back in insertion order (_id ascending) and are then re-sorted by distance.
        SparseArray<HashMap<String, String>> searchResults = db.select(db.ALL_COLUMNS, "_id ASC");
        db.closeDatabase();
        Log.d(TAG, "searchResults: " + searchResults.size());

        searchPoints = new ArrayList<>();
        for (int i = 0; i < searchResults.size(); i++) {
            HashMap<String, String> item = searchResults.get(i);
            PointItem searchItem = new PointItem(item);
            searchItem.setDistance(lastLocation);
            searchPoints.add(searchItem);
        }

        // Sorts ascending by distance from lastLocation; the three-way comparison returns -1, 0 or
        // 1 directly, so distances 1.2 and 1.7 give -1, where casting their difference to int
        // would give 0.
        Collections.sort(searchPoints, new Comparator<PointItem>() {
            @Override
            public int compare(PointItem o1, PointItem o2) {
                if (o1.getDistance() > o2.getDistance()) {
                    return 1;
                } else if (o1.getDistance() < o2.getDistance()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        SearchAdapter searchAdapter = new SearchAdapter(this, searchPoints, false);
        // Nulling the other two lists marks search results as the list shown, for the click
        // listener and the menu toggle.
        mapIdes = null;
        historyPoints = null;
        listView.setAdapter(searchAdapter);
    }

    private void setHistory() {
        Log.d(TAG, "setHistory");
        hideNoResults();
        EasySearchHistoryTable db = new EasySearchHistoryTable(this);
        // The history table may not exist on first use, so it is created before reading.
        db.createTableIfNotExists();
        SparseArray<HashMap<String, String>> historyArray = db.
                select(db.ALL_COLUMNS, "_id DESC");
        db.closeDatabase();
        Log.d(TAG, "historyArray: " + historyArray.size());
        historyPoints = new ArrayList<>();
        for (int i = 0; i < historyArray.size(); i++) {
            HashMap<String, String> item = historyArray.get(i);
            PointItem historyItem = new PointItem(item);
            historyItem.setDistance(lastLocation);
            historyPoints.add(historyItem);
        }

        SearchAdapter actionsAdapter = new SearchAdapter(this, historyPoints, true);
        mapIdes = null;
        searchPoints = null;
        listView.setAdapter(actionsAdapter);
    }

    private void saveInHistory(String serverId, String name,
                               @NonNull String address, double lat, double lon, String mapId) {
        EasySearchHistoryTable db = new EasySearchHistoryTable(this);
        db.createTableIfNotExists();
        // Removes any earlier entry with the same map or server id, so re-picking a point leaves a
        // single row and moves it to the top of the newest-first history.
        if (mapId != null && !mapId.isEmpty()) {
            db.delete("map_id=?", new String[]{mapId});
        }
        if (serverId != null && !serverId.isEmpty()) {
            db.delete("server_id=?", new String[]{serverId});
        }
        //points without map id and server id get a random server id
        if ((mapId == null || mapId.isEmpty()) && (serverId == null || serverId.isEmpty())) {
            serverId = String.valueOf(new Random().nextInt());
        }

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("address", address);
        cv.put("server_id", serverId);
        cv.put("latitude", lat);
        cv.put("longitude", lon);
        cv.put("map_id", mapId);
        db.insert(cv);
        db.closeDatabase();
    }

    /*points with a map id open their category, others open as a single point or go back to the caller*/
    private void itemClick(String serverId, String name, String address, double lat, double lon,
                           String mapId) {
        Log.d(TAG, "server id 1: " + serverId);
        // Entries without an address are still opened but are not saved to history.
        if (address != null) {
            saveInHistory(serverId, name, address, lat, lon, mapId);
        }
        // Example: a row with a non-empty map id opens that whole category; a point with an empty
        // map id opens alone on the offline map, or is returned to the caller when this screen was
        // started for a result.
        if (mapId != null && !mapId.equals("")) {
            openCategoryAtMap(mapId, name);
        } else {
            if (getCallingActivity() == null) {
                openOnePointAtMap(lat, lon, name);
            } else {
                sendResult(lat, lon, name);
            }
        }
    }

    /**
     * Hands the coordinates and name back to the activity that started this one for a result, then
     * closes this screen.
     */
    private void sendResult(double lat, double lon, String name) {
        Intent intent = new Intent();
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lon);
        intent.putExtra("name", name);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void openCategoryAtMap(String mapId, String title) {
        // Reports the chosen category through sendEvent before opening it; the map id is sent
        // under the "url" key.
        sendEvent("easy search", "finished search success", "open category = " +
                mapId);
        Log.d(TAG, "title: " + title);
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("url", mapId);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void openOnePointAtMap(double lat, double lon, String name) {
        sendEvent("easy search", "finished search success", "open one point");
        Intent intent = new Intent(this, OfflineMapActivity.class);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lon);
        // The name extra is only added when a name is known.
        if (name != null) {
            intent.putExtra("name", name);
        }
        intent.putExtra("map_trigger", "offline_map");
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the search field again and focuses it with the keyboard.
        displaySearchView(true);
    }

    /**
     * OnSearch members with no role on this screen are left empty or return fixed values.
     */
    @Override
    public void setTag() {

    }

    @Override
    public boolean isSearchClosed() {
        return false;
    }

    @Override
    public void setGetMarkersFromSearch(boolean bool) {

    }

    @Override
    public String savePointInUserDb(String lat, String lon,
                                    String tips, String lat1, String lon1) {
        return null;
    }

    @Override
    public void searchPressFromKeyboard() {

    }

    @Override
    public void refreshAllPossibleFragments() {

    }

    @Override
    public void setTempQuery(String query) {
        tempQuery = query;
    }

    @Override
    public String getTempQuery() {
        return tempQuery;
    }

    @Override
    public void searchByAddress(String query) {
        // Geocodes the query online around the map centre saved in preferences, choosing the
        // service from the app and device languages.
        Log.d(TAG, "searchByAddress");
        MyPreferencesManager manager = new MyPreferencesManager(this);

        String latString = manager.loadStringPreferences("latitude_center");
        String lonString = manager.loadStringPreferences("longitude_center");

        Locale defLocale = Locale.getDefault();
        String defLang = defLocale.getLanguage();
        // Example: prefLang "ru" with device language "en" uses Yandex with en_US; prefLang "ru"
        // with device language "de", or any prefLang other than "ru", uses Bing.
        String prefLang = manager.loadStringPreferences("start_default_language");
        String langString;

        //Bing unless it's the russian app version with a russian or english locale
        if (!prefLang.equals("ru") || !(defLang.equals("ru") || defLang.equals("en"))) {
            Log.d(TAG, "bing query = " + query);

            String encodedQuery = "";
            try {
                // A failed encoding ends the lookup without calling parseAddressJson.
                encodedQuery = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            String link = "http://dev.virtualearth.net/REST/v1/Locations/?query=" +
                    encodedQuery + "&key=" + BingKeys.getKey();
            // Bing takes the centre as latitude,longitude, while the Yandex link below takes ll as
            // longitude,latitude.
            link += "&userLocation=" + latString + "," + lonString;
            link += "&culture=" + Locale.getDefault().getLanguage();
            // maxResults here and results in the Yandex link both cap the answer at two locations.
            link += "&maxResults=2";
            searchByInternet(link, true);
        } else {
            if (defLang.equals("ru")) {
                langString = "ru_RU";
            } else {
                langString = "en_US";
            }
            String encodedQuery = "";
            try {
                encodedQuery = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            String link = "http://geocode-maps.yandex.ru/1.x/?geocode=" + encodedQuery +
                    "&format=json&ll=" + lonString + "," + latString + "&spn=5,5" +
                    "&lang=" + langString + "&results=2";

            Log.d(TAG, "url = " + link);
            searchByInternet(link, false);
        }

    }

    /**
     * Runs the HTTP call and the JSON parse on the thread pool and returns the parsed object, or
     * null on an unsuccessful status, an I/O error or unparsable JSON.
     */
    private void searchByInternet(String url, final boolean isBingSearch) {
        new AsyncTask<String, Void, Object>() {
            @Override
            public Object doInBackground(String... strings) {
                String link = strings[0];
                JSONParser parser = new JSONParser();
                OkHttpClient client = new OkHttpClient();
                Response response;
                try {
                    Request request = new Request.Builder()
                            .url(link)
                            .build();

                    response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // The body is closed on a failed status so the connection is released.
                        response.body().close();
                        return null;
                    }
                    String json = response.body().string();
                    return parser.parse(json);
                } catch (ParseException | IOException pe) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.d(TAG, "onPostExecute");
                int typeSearch;
                // The flag becomes BING or YANDEX; parsed JSON is passed back as a string, and
                // null is still passed on so the helper also learns of failures.
                if (isBingSearch) {
                    typeSearch = BING;
                } else {
                    typeSearch = YANDEX;
                }
                Log.d(TAG, "obj = " + result);
                if (result != null) {
                    searchHelper.parseAddressJson(result.toString(), typeSearch);
                } else {
                    searchHelper.parseAddressJson(null, typeSearch);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    public void setLoaderVisibility(int visibility) {
        // visibility is a View constant such as View.VISIBLE or View.GONE.
        progressBar.setVisibility(visibility);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so editText must already be bound by prepareToolbar.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void checkNoQueryType() {
        // A normal launch starts on the catalogue; a launch for a result starts on history, where
        // no menu toggle exists.
        if (getCallingActivity() == null) {
            setCatalog();
        } else setHistory();
    }

    @Override
    public void setBarParams() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // titleColor comes from SubActivity, and the zero elevation below removes the bar's
            // shadow.
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColor));
            // The caller's "title" extra names the screen; otherwise the default search string is
            // used.
            String title = getIntent().getStringExtra("title");
            if (title != null) {
                actionBar.setTitle(title);
            } else {
                actionBar.setTitle(getString(R.string.default_search));
            }
            actionBar.setElevation(0);
        }
    }

    private void setDefIconToBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getTitle() != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    /**
     * Lists every map with its id and its name in the persisted language, sorted by that name; for
     * lang "en" the column is map_name_en.
     */
    private void setCatalog() {
        Log.d(TAG, "setCatalog");
        hideNoResults();
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(this,
                settings.getAppId(this), TAG);
        MapList db = new MapList(this, dbFileName);
        Helper helper = new Helper(this);
        String lang = helper.getPersistLang();
        String nameColumn = "map_name_" + lang;
        mapIdes = db.select(new String[]{"map_id", nameColumn},
                nameColumn + " ASC");
        Log.d(TAG, "Search size: " + mapIdes.size());
        db.closeDatabase();

        CatalogAdapter adapter = new CatalogAdapter(this, mapIdes, lang);
        // The other two lists are nulled so clicks and the toggle treat the catalogue as showing.
        searchPoints = null;
        historyPoints = null;
        listView.setAdapter(adapter);
    }
}
