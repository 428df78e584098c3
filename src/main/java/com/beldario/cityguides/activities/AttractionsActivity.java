/*
 * Runs a map and list screen of attractions, with a toolbar search that filters them and a detail
 * view for one attraction. Markers are loaded on a background thread by getAllMarkers, from a
 * local database table or, when category ids were passed in the intent, from markersHelper. Rows
 * are then narrowed to one per server id, preferring the current language, and stored in the
 * shared data field that the list adapter and map fragments read. A marker tap toggles an info
 * window fragment, and opening an attraction pushes a detail fragment on the back stack. Closing
 * it through home, back or state saving pops the fragment and restores the toolbar. Favorites are
 * read once from Firebase and pushed into the adapter after each adapter rebuild and each detail
 * close.
 */
package com.beldario.cityguides.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.evrotro.hotels.interfaces.DesignActivityInterface;
import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.AttractionsAdapter;
import com.beldario.cityguides.database.DbManager;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.fragments.InfoWindowFragment;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyAsyncTask;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.MarkersHelper;
import com.beldario.cityguides.interfaces.OnAttractionControl;
import com.beldario.cityguides.interfaces.OnDesign;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.map_module.CircleSmallView;
import com.beldario.cityguides.map_module.CircleView;
import com.beldario.cityguides.map_module.MarkersSorted;
import com.beldario.cityguides.map_module.SuperDirectionsActivity;
import com.beldario.cityguides.map_module.SuperMapActivity;
import com.beldario.cityguides.objects.Attraction;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AttractionsActivity extends SuperDirectionsActivity implements OnNoSignIn, OnEventSend, OnDesign, View.OnClickListener, DesignActivityInterface, OnAttractionControl {

    private static final String TAG = "AttractionsActivity";
    // text queried from toolbar search view
    public String textQuery = null;
    // custom attractionsAdapter
    public AttractionsAdapter attractionsAdapter;
    private MarkersHelper markersHelper;
    private LinearLayout searchContainer;
    private EditText toolbarSearchView;
    // attraction fragment
    private AttractionFragment attractionFragment;
    //info window fragment
    private InfoWindowFragment infoWindowFragment;
    protected Location lastLocation;
    private String[] catIds = null;
    private Menu menu;
    private Attraction currentAttraction;
    private Attraction attractionToReopen;

    /** Counts the marker loads started, so that a load older than the last one assigns nothing. */
    private volatile int markerLoads = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        // getAllMarkers reads catIds and markersHelper, so both are set before the superclass
        // setup runs.
        catIds = intent.getStringArrayExtra("catIds");

        markersHelper = new MarkersHelper(this);

        setDataType(SuperMapActivity.DataType.ATTRACTIONS);

        super.onCreate(savedInstanceState);

        // A 4 dp gap, converted to pixels, used as the height of the white list divider.
        int padding = (int) (new Helper(this).dipToPixel(4));
        mapListViewFragment.setDividerDrawable(new ColorDrawable(getResources().getColor(R.color.White)));
        mapListViewFragment.setDividerHeight(padding);

        //prepare toolbar
        setBarParams();
        // Must run before restoreFragments, because openDetailAttraction reads searchContainer,
        // which is found here.
        prepareToolbar();

        //prepare info window
        infoWindowFragment = InfoWindowFragment.newInstance(titleColor, appId, userId);

        //init attraction fragment
        attractionFragment = new AttractionFragment();

        // On a fresh start there is no bundle and nothing is reopened. After recreation, the
        // attraction saved by onSaveInstanceState is opened again.
        restoreFragments(savedInstanceState);
    }

    private void restoreFragments(Bundle savedInstanceState) {
        Log.d(TAG, "restoreFragments");
        if (savedInstanceState == null) {
            return;
        }

        Serializable serializable = savedInstanceState.getSerializable("current_attraction");
        if (serializable != null) {
            openDetailAttraction((Attraction) serializable);
        }
    }

    @Override
    public void openDetailAttraction(Attraction current) {
        Log.d(TAG, "openDetailAttraction");

        // An open search is closed and its query dropped, and the full marker set is reloaded
        // before the detail view appears.
        if (searchContainer.getVisibility() == View.VISIBLE) {
            //if searchContainer is visible when starting attraction, close it
            displaySearchView(false);
            textQuery = null;
            getAllMarkersAsync();
        }

        // A resumed detail fragment means it is already on screen, so nothing more is pushed.
        if (attractionFragment.isResumed()) {
            return;
        }

        if (attractionFragment.isResumed()) {
            return;
        }

        //return mMarkerIcon
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.isAdded()) {
            // Both map kinds are given the chance to put the selected marker back to its normal
            // icon before the detail view covers the map.
            mapOsmForgeFragment.returnMarkerBitmap();
        }

        if (myMapFragment != null && myMapFragment.isAdded()) {
            myMapFragment.restoreMarker("rest");
        }

        if (attractionFragment.isResumed()) {
            return;
        }

        //hide info window
        hideInfoWindow();

        //save attraction
        currentAttraction = current;

        //gone switcherLayout
        switcherLayout.setVisibility(View.GONE);

        //change home indicator
        changeHomeIndicatorToClose();

        //hide toolbar title
        toolbar.setTitle("");

        //hide circles
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hideCircles();
            }
        };
        // The circles are hidden one second later on the main thread, not right away.
        handler.postDelayed(runnable, 1000);

        //hide action bar background
        hideActionBarBackground();

        //get attraction additional info from server
        getAddInfoForAttraction(current.getMoreInfoUrl());

        // put attraction in bundle
        Bundle args = attractionFragment.getArguments();

        if (args != null) {
            // Old arguments are cleared and a fresh bundle replaces them, so the fragment only
            // ever holds the current attraction.
            args.clear();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("attraction", current);
        attractionFragment.setArguments(bundle);
        setStatusBarBgVisibility(View.VISIBLE);

        Settings settings = new Settings();
        String fileName = settings.getDbFileName(this, appId, TAG);
        // The fragment gets the same database file name that getAllMarkers opens, taken from
        // Settings for this appId.
        attractionFragment.setDbFileName(fileName);

        //add attraction fragment
        if (!attractionFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.add(R.id.map_fragment_container, attractionFragment);
            ft.addToBackStack(null);
            // The commit allows state loss because this can run from onCreate or onResume during a
            // restore. The back stack entry is what closeDetailAttraction and hideInfoWindow later
            // pop.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isInfoWindowAdded() {
        if (infoWindowFragment != null) {
            return infoWindowFragment.isAdded();
        } else {
            return false;
        }
    }

    private void prepareToolbar() {

        //init container
        searchContainer = (LinearLayout) findViewById(R.id.map_search_container);

        //init edit text
        toolbarSearchView = (EditText) findViewById(R.id.map_search_view);
        toolbarSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //send string query
                Log.d(TAG, "phrase = " + s);
                // Filtering starts at three characters. Deleting back to two or fewer leaves the
                // last applied filter in place, and the clear button is the way to reset it.
                if (s.length() > 2) {
                    applyFilter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        toolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                // The search action closes the field but keeps textQuery, which then shows as a
                // removable label in the toolbar.
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    displaySearchView(false);
                    setTextQueryToToolbar();

                    return true; // consume.
                }

                return false; // pass on to other listeners.
            }

        });

        //find search clear image view
        ImageView clear = (ImageView) findViewById(R.id.map_search_clear);

        //set color to cursor
        try {
            // Sets the cursor drawable by writing TextView's private mCursorDrawableRes field
            // through reflection. Any exception is swallowed, so the default cursor simply stays.
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            fCursorDrawableRes.set(toolbarSearchView, R.drawable.cursor);
        } catch (Exception ignored) {
        }

        // set click listener
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text calls onTextChanged with length 0, which does not filter, so
                // the filter is reset explicitly with null.
                toolbarSearchView.setText("");
                applyFilter(null);
            }
        });
    }

    public void displaySearchView(boolean flag) {
        if (flag) {
            // Needs menu to be set by onCreateOptionsMenu first. The query label and the search
            // menu item are hidden while the field is shown.
            routingInfo.setVisibility(View.GONE);

            menu.findItem(R.id.map_favorite_list_action_bar_search).setVisible(false);

            searchContainer.setVisibility(View.VISIBLE);
            toolbarSearchView.requestFocus();

            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis();
                    int x = 0;
                    int y = 0;
                    int metaState = 0;
                    // After 200 ms a down and an up event at (0,0) are sent to the field, so it
                    // receives a synthetic tap after the container becomes visible.
                    MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
                    toolbarSearchView.dispatchTouchEvent(motionEvent);
                    motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, metaState);
                    toolbarSearchView.dispatchTouchEvent(motionEvent);
                }
            };
            handler.postDelayed(runnable, 200);
        } else {
            // The text is cleared and the container hidden 200 ms later, while the keyboard is
            // closed at once. The cleared text is shorter than three characters, so it triggers no
            // filter.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    toolbarSearchView.setText("");
                    searchContainer.setVisibility(View.GONE);

                    MenuItem menuItem = menu.findItem(R.id.map_favorite_list_action_bar_search);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                }
            };

            toolbarSearchView.postDelayed(runnable, 200);

            //close keyboard
            closeKeyboard();
        }
    }

    private void applyFilter(String query) {
        // A null or empty query makes getAllMarkers return every marker for the map or categories.
        textQuery = query;
        getAllMarkersAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (attractionsAdapter != null) {
            // Re-sorts the list by distance from the last known location, which may have been
            // stored while no adapter existed.
            attractionsAdapter.refreshListView(getList(lastLocation));
        }
        if (attractionToReopen != null) {
            // The field is cleared before reopening, so the deferred attraction opens only once.
            Attraction attraction = attractionToReopen;
            attractionToReopen = null;
            openDetailAttraction(attraction);
        }
    }

    /**
     * @return attractionsAdapter for listView
     */
    @Override
    protected BaseAdapter getMarkersAdapter() {
        return attractionsAdapter;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> marker, View view, GoogleMap map) {
        // if info window is added to container, hide it
        if (infoWindowFragment.isAdded()) {
            // A second marker tap while the window is shown closes it instead of opening another.
            hideInfoWindow();
        } else {
            openInfoWindowFragment(marker);
        }
    }

    public void openInfoWindowFragment(HashMap<String, String> markerMap) {
        closeNativeAd();

        // The marker's string map is turned into an Attraction for the window to display.
        Attraction attraction = new Attraction(markerMap);
        infoWindowFragment.setAttraction(attraction);

        FragmentTransaction ft = fm.beginTransaction();

        // The same slide animations are used for entering, exiting and the reverse back stack pop.
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);

        // open info window
        ft.add(R.id.map_frame_container, infoWindowFragment);

        ft.addToBackStack(null);

        ft.commitAllowingStateLoss();
    }

    @Override
    public void hideInfoWindow() {
        // close inf window
        if (infoWindowFragment.isAdded()) {
            // Pops the top back stack entry, which is the info window's when it is added. The
            // native ad is shown again in either case.
            fm.popBackStack();
        }

        showNativeAd();
    }

    @Override
    protected void setMyAdapter(Location location, CircleView firstCircle, CircleSmallView secondCircle) {
        //save location to global
        lastLocation = location;

        //return if data is null or empty
        if (data == null || data.size() <= 0) {
            // With no markers the adapter is left as it was and the circles stay visible.
            return;
        }

        //hide circles
        hideCircles();

        if (lv != null) {
            //create attractionsAdapter
            setAdapter(location, firstCircle, secondCircle);

            // Runs after the adapter is rebuilt, because the favorites are set on the current
            // adapter.
            getHashSetAndUpdate();
        }
    }

    private void setAdapter(Location location, CircleView firstCircle, CircleSmallView secondCircle) {
        // init attractionsAdapter
        createAdapter(location, firstCircle, secondCircle);

        // set attractionsAdapter to listView
        lv.setAdapter(attractionsAdapter);
    }

    private void getHashSetAndUpdate() {

        // Favorites are stored per user, so nothing is fetched without a signed-in user id.
        if(userId == null || userId.isEmpty())
            return;

        // Reads favorites/<userId>/<appId>/attractions once, not as a live listener. Each child's
        // key is taken as a favorite server id.
        FirebaseDatabase.getInstance().getReference().child("favorites").child(userId).child(appId).child("attractions").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashSet<String> favouriteServerId = new HashSet<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    favouriteServerId.add(child.getKey());
                }
                // The callback arrives asynchronously, so the adapter may not exist yet.
                if (attractionsAdapter != null) {
                    attractionsAdapter.setServerIdSet(favouriteServerId);
                    attractionsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Database", "Database error = " + databaseError.getDetails());
            }
        });
    }

    private void createAdapter(Location location, CircleView firstCircle, CircleSmallView secondCircle) {

        // The anonymous subclass sends a tapped list item to the same detail path as a map tap.
        attractionsAdapter = new AttractionsAdapter(this, getList(location), userId, appId) {
            @Override
            public void openItem(Attraction item) {
                openDetailAttraction(item);
            }
        };
    }

    private MarkersSorted[] getList(Location location) {
        // mapHelper orders the current data relative to the given location.
        return mapHelper.sortData(location, data);
    }

    private MarkersSorted[] getListWithAds(MarkersSorted[] markersSorted) {
        int adsCount = (markersSorted.length + markersSorted.length / 7) / 7 + 1;
        MarkersSorted[] newArray = new MarkersSorted[markersSorted.length + adsCount];

        int adsAddedCount = 0;
        for (int i = 0; i < newArray.length; i++) {
            if (i % 7 != 0 || adsCount == 0) {
                newArray[i] = markersSorted[i - adsAddedCount];
            } else {
                newArray[i] = new MarkersSorted(null, 0f, false);
                adsAddedCount++;
                adsCount--;
            }
        }

        return newArray;
    }

    /**
     * get additional info for attraction fragment
     *
     * @param url server request
     */
    private void getAddInfoForAttraction(String url) {

        // With no URL the detail fragment receives no extra info.
        if (url == null || url.isEmpty())
            return;

        MyAsyncTask myAsyncTask = new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement element) {

                // The server's JSON is passed to the fragment before it builds its view from it.
                attractionFragment.setAdditionalInfo(element);
                attractionFragment.loadMyView();
            }

            @Override
            public void onError() {

                showNetworkErrorToast();
            }
        };
        myAsyncTask.execute(url);
    }

    private void showNetworkErrorToast() {
        Helper helper = new Helper(this);
        // A toast appears only while the device reports an internet connection.
        if (helper.isInternetAvailable()) {
            Toast.makeText(AttractionsActivity.this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateLang() {
        lang = helper.getLangWithoutZZ();
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // The field is read once into a local, so a change from the UI thread cannot affect this
        // run halfway through.
        String textQuery = this.textQuery;
        boolean isTextQuery = !(textQuery == null || textQuery.equals(""));
        Settings settings = new Settings();
        String fileName = settings.getDbFileName(this, appId, TAG);
        DbManager dbManager = new MarkersTable(this, fileName);

        String[] selectColumns = {"latitude", "longitude", "name",
                "icon_url", "server_id", "more_info_url", "favorite",
                "id", "map_id", "map_name", "recommended",
                "description", "tel_ext", "website", "opening_hours",
                "email", "address", "descriptionAuthor", "descriptionUrl",
                "ratingPlus", "lang"};

        if (isTextQuery) {
            // Adds a capitalized form of the query, so "park" also matches "Park". The substring
            // call is safe because the query is known to be non-empty here.
            String capitalized = textQuery.substring(0, 1).toUpperCase() + textQuery.substring(1);
            if (catIds == null) {

                // The text search does not restrict by language. removeRepeatingIds later keeps
                // one row per server id.
                data = dbManager.select(selectColumns, "map_id=? AND (name LIKE ? OR name LIKE ?)",
                        new String[]{mapId, "%" + textQuery + "%", "%" + capitalized + "%"},
                        null, null, "id", null);
            } else {
                ArrayList<Attraction> attractions = markersHelper.getAttractions(lang, appId, catIds);
                SparseArray<HashMap<String, String>> filtered = new SparseArray<>();
                /* Filter by name */
                for (Attraction attraction : attractions) {
                    // Here the match uses String.contains, which is case-sensitive: "park" finds
                    // "park" and "Park" but not "PARK".
                    if (attraction.getName().contains(textQuery) || attraction.getName().contains(capitalized))
                        filtered.append(filtered.size(), attraction.toMap());
                }
                data = filtered;
            }
        } else {
            if (catIds == null) {
                Log.d(TAG, "catIds == null");
                // Rows in the current language and in English are loaded. Both versions of the
                // same server id collapse to one in removeRepeatingIds.
                data = dbManager.select(selectColumns, "map_id=? AND (lang=? OR lang=?)",
                        new String[]{mapId, lang, "en"},
                        null, null, "id", null);
            } else {
                Log.d(TAG, "catIds NOT null");
                ArrayList<Attraction> attractions = markersHelper.getAttractions(lang, appId, catIds);
                SparseArray<HashMap<String, String>> loaded = new SparseArray<>();
                for (Attraction attraction : attractions) {
                    // Rows get keys 0, 1, 2 in load order, matching the index-based reads that
                    // follow.
                    loaded.append(loaded.size(), attraction.toMap());
                }
                data = loaded;
                Log.d(TAG, "Cat attractions data size: " + data.size());
            }

            // An analytics event is sent only when an unfiltered load returns nothing; empty
            // search results send none.
            if (data.size() == 0) {
                Settings appSettings = new Settings();
                sendEvent("errors", "no points in category", appSettings.getAppId(this));
            }
        }

        // The database is closed before de-duplication, which works only on the in-memory data.
        dbManager.closeDatabase();

        removeRepeatingIds();

        return data;
    }

    private void removeRepeatingIds() {

        // First pass: keeps rows in the current language and records their server ids. Second
        // pass: adds the remaining rows whose server id was not recorded. For lang "de" and rows
        // A(en, 5), B(de, 5), C(en, 7), the result is B then C.
        SparseArray<HashMap<String, String>> newHM = new SparseArray<>();
        HashSet<String> hashSet = new HashSet<>();

        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> hm = data.get(i);
            String hmLang = hm.get("lang");
            if (hmLang.equals(lang)) {
                hashSet.add(hm.get("server_id"));
                newHM.put(newHM.size(), hm);
            }
        }

        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> hm = data.get(i);

            if (!hashSet.contains(hm.get("server_id"))) {
                newHM.put(newHM.size(), hm);
            }
        }

        data = newHM;
    }

    @Override
    protected void getAllMarkersAsync() {

        // Uses the thread pool, so repeated calls can run side by side. Only the last one started
        // assigns data.
        final int load = ++markerLoads;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                synchronized (AttractionsActivity.this) {
                    // Only the task whose snapshot still matches the counter runs the query. The
                    // lock keeps two tasks from running getAllMarkers at once.
                    if (load == markerLoads) getAllMarkers();
                }

                try {
                    // Every task, even one that skipped the query, waits 500 ms before
                    // onPostExecute refreshes the views.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // interrupted wait is ignored
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Every finished task refreshes the fragments from whatever data currently holds.
                if (mapListViewFragment != null && mapListViewFragment.isVisible())
                    mapListViewFragment.checkNoItemsText();

                refreshAllPossibleFragments(false, false, false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.attraction_list, menu);
        // Kept for displaySearchView, which shows and hides the search item.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the search field's window token.
        imm.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    private void setTextQueryToToolbar() {
        // The routing info views are reused as a removable label showing the applied query. A
        // click on it goes to onClick, which clears the query.
        if (routingInfo != null) {
            routingInfo.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);
            routingSize.setVisibility(View.VISIBLE);
            routingSize.setText(textQuery);
            routingInfo.setOnClickListener(this);
        }
    }

    /**
     * Saves the opened attraction and closes its detail view before the state is saved.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (currentAttraction != null) {
            // Written before closeDetailAttraction runs below, because that method sets
            // currentAttraction to null.
            outState.putSerializable("current_attraction", currentAttraction);
        }

        // The detail fragment is removed before super saves the fragment state. restoreFragments
        // then reopens it from current_attraction instead, or onResume reopens it if the activity
        // is kept.
        if (attractionFragment.isAdded()) {
            attractionToReopen = currentAttraction;
            closeDetailAttraction();
        }

        super.onSaveInstanceState(outState);
    }

    private void closeDetailAttraction() {
        // Favorites are read again, since they may have changed in the detail view.
        getHashSetAndUpdate();

        currentAttraction = null;

        switcherLayout.setVisibility(View.VISIBLE);

        setDefIconToBar();

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // Restores the toolbar title from the intent and the opaque title color, both changed
        // while the detail view was shown.
        toolbar.setTitle(title);

        toolbar.setBackgroundColor(titleColor);

        // Removes the detail fragment through the back stack entry added in openDetailAttraction.
        fm.popBackStack();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // Home closes the innermost open layer: first the detail view, then the search
                // field. Only when neither is open does it finish the activity.
                if (attractionFragment.isAdded()) {
                    closeDetailAttraction();
                } else if (textQuery != null && searchContainer.getVisibility() == View.VISIBLE) {
                    // With a query applied, closing the field keeps the filter and shows it as the
                    // toolbar label.
                    displaySearchView(false);
                    setTextQueryToToolbar();
                    closeKeyboard();
                } else if (searchContainer.getVisibility() == View.VISIBLE) {
                    displaySearchView(false);
                } else {
                    finish();
                }
                return true;

            case R.id.map_favorite_list_action_bar_search:

                displaySearchView(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setBarParams() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColor));

            Intent intent = getIntent();
            String mTitle = intent.getStringExtra("title");
            if (mTitle != null) {
                actionBar.setTitle(mTitle);
            }

            // Zero elevation removes the action bar's shadow.
            actionBar.setElevation(0);
        }
    }

    /**
     * Invoked when a view is clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // click on routing info from toolbar
        if (view.getId() == R.id.map_routing_info) {

            // Removing the query label drops the filter and reloads all markers.
            textQuery = null;

            if (routingInfo != null) {
                routingInfo.setVisibility(View.GONE);
            }
            getAllMarkersAsync();
        }
    }

    @Override
    public void changeToolbarAlpha(int alpha) {
        // Keeps the title color's RGB and replaces only its alpha, 0 to 255. For example, 128
        // gives a half-transparent toolbar.
        int color = Color.argb(alpha, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor));
        // setBackground exists from API 16. Older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new ColorDrawable(color));
        } else {
            //noinspection deprecation
            toolbar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setTag() {
        // not needed
    }

    @Override
    public void onBackPressed() {
        // With the detail view open, back runs closeDetailAttraction, so the toolbar state is
        // restored along with the pop.
        if (attractionFragment != null && attractionFragment.isAdded()) {
            closeDetailAttraction();
        } else {
            super.onBackPressed();
        }
    }
}
