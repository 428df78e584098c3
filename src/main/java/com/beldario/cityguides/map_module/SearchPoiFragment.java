/*
 * Lets the user search map points by name and browse map categories, filling one list view from
 * the local database. Each keystroke calls startSearch, which bumps a generation counter. For a
 * non-empty query or in routing mode it runs a background task that loads matching markers, pairs
 * each with a distance from the current location, puts matching categories first and hands the
 * merged array to a SearchPoiAdapter. An empty query shows the category list through
 * setCategories. The host SearchActivity, stored in onAttach, supplies the database name,
 * location, master type and analytics, so it must be attached before onCreateView runs.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.database.MainMenu;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.utils.ColorsManager;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment {

    final String LOG_TAG = "SearchPoiFragment";

    View fragmentView;
    EditText editText;
    ListView listView;
    TextView hintView;
    ProgressBar loader;
    LinearLayout toolbar;

    /**
     * Host activity set in onAttach; every database, location and analytics call in this fragment
     * goes through it.
     */
    SearchActivity searchActivity;

    /**
     * Incremented on each startSearch call, whether or not a task starts. A task compares its
     * captured value with this when it finishes and drops its result if a later call has happened.
     */
    int searchGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        searchActivity.sendEvent("search", "poi search", "loads");
        // A retained view may still sit in an old parent; it is detached first because a view that
        // has a parent cannot be added to another.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) parent.removeView(fragmentView);
        }
        // If inflation throws, fragmentView keeps the previous view, which is then set up and
        // returned; with no previous view it stays null and the method returns null without any
        // setup.
        try {
            fragmentView = inflater.inflate(R.layout.search_poi, container, false);
        } catch (InflateException e) {

        }

        if (fragmentView != null) {
            editText = (EditText) fragmentView.findViewById(R.id.search_poi_edit_text);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action hides the keyboard and consumes the event; other
                    // actions return false so their default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View currentFocus = searchActivity.getCurrentFocus();
                        // With nothing focused there is no window token to pass, so the keyboard
                        // is left as it is.
                        if (currentFocus != null) {
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                        return true;
                    }
                    return false;
                }
            });
            editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Analytics: reaching exactly four characters sends the text so far, and
                    // reaching one character sends a start marker; deleting back down to these
                    // lengths sends them again.
                    if (s.length() == 4) {
                        searchActivity.sendEvent("search", "poi search by name", s.toString());
                    }
                    if (s.length() == 1) {
                        searchActivity.sendEvent("search", "poi search by name", "start search");
                    }
                    // Every change, including deleting down to empty, starts a new search, which
                    // also makes any task still running stale.
                    startSearch(s.toString());
                }
            });
            listView = (ListView) fragmentView.findViewById(R.id.search_poi_listview);
            hintView = (TextView) fragmentView.findViewById(R.id.search_poi_hint);
            loader = (ProgressBar) fragmentView.findViewById(R.id.search_poi_loader);
            toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_poi_toolbar);

            ColorsManager colorsManager = new ColorsManager(searchActivity);
            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
            // The toolbar takes the title color that ColorsManager gives for the current
            // preferences.
            toolbar.setBackgroundColor(colorsManager.getTitleColor(myPreferencesManager));

            // In routing mode the empty-query search runs, and its result later replaces the
            // category list that startSearch also sets for an empty query; in any other mode only
            // the category list is shown.
            if (searchActivity.masterType != null && searchActivity.masterType.equals("routing")) {
                startSearch("");
            } else {
                setCategories();
            }
        }
        return fragmentView;
    }

    /**
     * Shows the category list. Whether the MapList table exists decides the source: if it does,
     * all maps are listed by name; if not, MainMenu rows of type "map" are listed by title with
     * the older adapter.
     */
    private void setCategories() {
        // check if we use new design
        MapList mapTable = new MapList(searchActivity, searchActivity.mainDbFileName);
        if (mapTable.isTableExists()) {
            SparseArray<HashMap<String, String>> searchResultArrayList = mapTable.select(new String[]{"map_id", "map_name"}, "map_name ASC");

            SearchPoiCategoriesAdapter adapter =
                    new SearchPoiCategoriesAdapter(searchActivity, searchResultArrayList, false);
            mapTable.closeDatabase();
            listView.setAdapter(adapter);
        } else {
            // usual flow with old design
            MainMenu mainMenu = new MainMenu(searchActivity, searchActivity.mainDbFileName);
            SparseArray<HashMap<String, String>> searchResultArrayList = mainMenu.select(new String[]{
                    "title",
                    "button_id"
            }, "type=?", new String[]{"map"}, "title ASC");

            SearchPoiCategoriesAdapterOld adapter =
                    new SearchPoiCategoriesAdapterOld(searchActivity, searchResultArrayList);
            mainMenu.closeDatabase();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Starts a search for textQuery, or shows categories when it is empty. Both happen for an
     * empty query in routing mode: the categories appear at once and the task's result replaces
     * them when it arrives, unless a newer call has happened by then.
     */
    private void startSearch(final String textQuery) {
        final int generation = ++searchGeneration;
        // The task runs when the query is non-empty or the master type is "routing"; for an empty
        // query in any other mode only the category list set below is shown.
        if (!textQuery.equals("") || (searchActivity.masterType != null &&
                (searchActivity.masterType == null || searchActivity.masterType.equals("routing")))) {
            AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> asyncTaskSearch =
                    new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

                        @Override
                        protected void onPreExecute() {
                            Log.d(LOG_TAG, "Loader is VISIBLE 1");
                            // onPreExecute runs on the UI thread, so the loader can be shown here
                            // before the query starts.
                            loader.setVisibility(View.VISIBLE);
                            Log.d(LOG_TAG, "Loader is VISIBLE 2");
                        }

                        @Override
                        protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                            Log.d(LOG_TAG, "Start search");
                            // Two spellings are matched so a lowercase query also finds names
                            // stored capitalized: "cAFE" gives "cafe" and "Cafe", searched as
                            // "%cafe%" and "%Cafe%". An empty query skips the capitalizing, where
                            // substring(0, 1) would throw, and both patterns become "%%".
                            String toLowerCase = textQuery.toLowerCase();
                            String newQuery = "";
                            if (!toLowerCase.equals("")) {
                                String firstBigLetter = toLowerCase.substring(0, 1).toUpperCase()
                                        + toLowerCase.substring(1);
                                newQuery = firstBigLetter;
                                Log.d(LOG_TAG, "newQuery= " + newQuery);
                            }
                            // searching markers from database
                            Log.d(LOG_TAG, "Start search markers");
                            MarkersTable markersTable = new MarkersTable(searchActivity, searchActivity.mainDbFileName);
                            SparseArray<HashMap<String, String>> searchResultArrayList = markersTable.select(new String[]{
                                    "latitude",
                                    "longitude",
                                    "name",
                                    "icon_url",
                                    "server_id",
                                    "more_info_url",
                                    "favorite",
                                    "id",
                                    "map_id"
                            }, "name LIKE ? OR name LIKE ?", new String[]{"%" + toLowerCase + "%", "%" + newQuery + "%"}
                                    , null, null, null, "250");
                            // The database is closed as soon as the marker rows are read, before
                            // the slower distance step.
                            markersTable.closeDatabase();

                            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
                            MapHelper mapHelper = new MapHelper(myPreferencesManager);
                            // sortData turns the rows into MarkersSorted entries, each holding a
                            // row and a distance, using the current location.
                            MarkersSorted[] markersSorted = mapHelper.sortData(searchActivity.myLocationManager.getLocation(), searchResultArrayList);

                            // searching categories from database
                            Log.d(LOG_TAG, "Start search categories");
                            SparseArray<HashMap<String, String>> searchResultArrayListCategories = new SparseArray<HashMap<String, String>>();
                            MapList mapTable = new MapList(searchActivity, searchActivity.mainDbFileName);
                            // check if we use new design
                            if (mapTable.isTableExists() && (searchActivity.masterType == null ||
                                    (searchActivity.masterType != null &&
                                            !searchActivity.masterType.equals("routing")))) {
                                searchResultArrayListCategories = mapTable.select(new String[]{
                                        "map_name",
                                        "map_id"
                                }, "map_name LIKE ? OR map_name LIKE ?", new String[]{"%" + toLowerCase + "%", "%" + newQuery + "%"}
                                        , null, null, null, "2");
                            }

                            mapTable.closeDatabase();
                            // concat two arrays
                            SparseArray<HashMap<String, String>> resultArray;
                            // Sorted markers, each given a "distance" string, are appended after
                            // the categories under keys size + i. For example, with 2 categories
                            // the markers get keys 2, 3, and so on.
                            int size = searchResultArrayListCategories.size();
                            for (int i = 0; i < markersSorted.length; i++) {
                                HashMap<String, String> tempHashMap = markersSorted[i].item;
                                // The row map itself gets the distance, so it becomes part of the
                                // data handed to SearchPoiAdapter.
                                tempHashMap.put("distance", markersSorted[i].distance + "");
                                searchResultArrayListCategories.append(size + i, tempHashMap);
                            }
                            resultArray = searchResultArrayListCategories;

                            return resultArray;
                        }

                        @Override
                        protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                            // Tasks run in parallel, so only the latest search sets its adapter.
                            // An empty result clears the list, including any category list.
                            loader.setVisibility(View.GONE);
                            if (generation != searchGeneration) return;
                            Log.d(LOG_TAG, "result.size()= " + result.size());
                            if (result.size() > 0) {
                                SearchPoiAdapter adapter = new SearchPoiAdapter(searchActivity, result);
                                listView.setAdapter(adapter);
                            } else {
                                listView.setAdapter(null);
                            }
                        }
                    };

            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to
            // let a newer search start while an older one is still running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTaskSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                asyncTaskSearch.execute();
            }
        }

        if (textQuery.equals("")) {
            setCategories();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The cast throws ClassCastException if the host is not a SearchActivity; the reference
        // must be set here because onCreateView uses it right away.
        searchActivity = (SearchActivity) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the fragment pauses, if a host has been attached.
        if (searchActivity != null) searchActivity.hideSoftKeyboard();
    }
}
