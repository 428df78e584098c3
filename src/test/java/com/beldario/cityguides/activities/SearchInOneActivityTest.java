/*
 * Drives the search screen through its views. Each test builds the activity, types a query, waits
 * for the search to settle and reads the rows the list's adapter renders. The helper that types a
 * query sets the text field, then waits until the loader is hidden and either a result adapter or
 * the no-results view is showing. The tests check which screen each click starts and with which
 * extras, the history menu, the offline word matching, and the result returned to a caller that
 * asked for one.
 */
package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.SearchAdapter;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.map_module.MapActivity;
import com.beldario.cityguides.map_module.OfflineMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Search in one, started from the main menu's search tile (the catalogue, searches by name and by
 * address, the history, no results) and from the routing panel for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchInOneActivityTest {

    /**
     * Set in setUp before each test and used as the context for every intent the tests build.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The preference is saved after ContentCity.install returns, so it overwrites whatever
        // that setup stored under the same key.
        app = ContentCity.install();
        // The guide's languages hold the device's: the app reads its "zz" columns.
        new MyPreferencesManager(app).saveStringPreferences("start_default_languages", "[\"en\",\"ru\"]");
    }

    /**
     * Looked up again on each call, so rows and type always see the list's current adapter.
     */
    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.search_in_one_lv);
    }

    /**
     * Renders each adapter row and reads the text of the view with the given id, so the assertions
     * can compare plain strings.
     */
    private static List<String> rows(Activity activity, int textId) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        // A list with no adapter yet gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter inflate a fresh row for every
            // position.
            rows.add(((TextView) adapter.getView(i, null, list(activity)).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void type(SearchInOneActivity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.search_in_one_et)).setText(text);
        // A hidden loader alone also holds before the search has started, so the wait also needs
        // the result adapter or the no-results view to be shown.
        ContentCity.waitFor(() -> activity.findViewById(R.id.search_in_one_loader).getVisibility() != View.VISIBLE
                && (list(activity).getAdapter() instanceof SearchAdapter
                || activity.findViewById(R.id.search_in_one_no_results).getVisibility() == View.VISIBLE));
    }

    @Test
    public void catalogueOpensItsMapAndANameFoundOpensOnTheMapAndStaysInHistory() throws Exception {
        SearchInOneActivity activity = Robolectric.buildActivity(SearchInOneActivity.class,
                new Intent(app, SearchInOneActivity.class)).setup().get();
        // The catalogue is shown before anything is typed: two categories, Museums at position 0
        // and Sights at position 1.
        assertEquals("[Museums, Sights]", rows(activity, R.id.search_poi_categories_item_title).toString());
        // Clicks position 1, Sights, so the map intent below must carry that category's url and
        // title.
        list(activity).performItemClick(null, 1, 1);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("101", map.getStringExtra("url"));
        assertEquals("Sights", map.getStringExtra("title"));

        type(activity, "hermitage");
        List<String> found = rows(activity, R.id.action_bar_search_tv);
        // indexOf returns -1 when the name is absent, which the next assertion reports together
        // with the whole list.
        int hermitage = found.indexOf("Hermitage Museum");
        assertTrue(found.toString(), hermitage >= 0);
        list(activity).performItemClick(null, hermitage, hermitage);
        Intent point = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), point.getComponent().getClassName());
        // The coordinate is compared to within 1e-6, and the default of 0 fails the check if the
        // extra is missing.
        assertEquals(59.9398, point.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Hermitage Museum", point.getStringExtra("name"));

        // Only the clicked result is expected in the history, not every result shown for
        // "hermitage".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search_in_one_history));
        assertEquals("[Hermitage Museum]", rows(activity, R.id.action_bar_search_tv).toString());
    }

    @Test
    public void addressesComeFromTheGeocoderAndAQueryWithoutResultsSaysSo() throws Exception {
        SearchInOneActivity activity = Robolectric.buildActivity(SearchInOneActivity.class,
                new Intent(app, SearchInOneActivity.class)).setup().get();
        type(activity, "nevsky prospekt");
        List<String> found = rows(activity, R.id.action_bar_search_tv);
        // Both house numbers must be among the results; a single shared street name is not enough.
        assertTrue(found.toString(), found.contains("Nevsky Prospekt 28, Saint Petersburg")
                && found.contains("Nevsky Prospekt 71, Saint Petersburg"));

        // The no-results view, not an empty list, shows that the query found nothing.
        type(activity, "qqqzzzx");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_in_one_no_results).getVisibility());

        // Below three letters the catalogue comes back.
        ((EditText) activity.findViewById(R.id.search_in_one_et)).setText("qq");
        // The condition is always true, so the check below runs after only what
        // ContentCity.waitFor does before it tests the condition the first time.
        ContentCity.waitFor(() -> true);
        assertEquals("[Museums, Sights]", rows(activity, R.id.search_poi_categories_item_title).toString());
    }

    @Test
    public void offlineAnAddressIsFoundByAllItsWords() throws Exception {
        // With no active network the app takes its offline path, so the results come from the
        // local database.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without the full-text table, the words are matched in their orders.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new Settings().getDbFileName(app, "7", "test"), null, 0);
        // With this table gone, the search has to match each typed word on its own.
        db.execSQL("DROP TABLE addr_search_virtual");
        // Closed before the activity is built, so the activity opens the changed file by itself.
        db.close();
        SearchInOneActivity activity = Robolectric.buildActivity(SearchInOneActivity.class,
                new Intent(app, SearchInOneActivity.class)).setup().get();
        // The words are typed in the same order as in the stored address, and the test expects the
        // address among the results.
        type(activity, "bolshaya morskaya 39");
        assertTrue(rows(activity, R.id.action_bar_search_tv).toString(),
                rows(activity, R.id.action_bar_search_tv).contains("Bolshaya Morskaya Street 39"));
        // a fourth word that no address holds
        type(activity, "bolshaya morskaya 39 zz");
        // One unmatched word makes the whole query fail, so every word has to match.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_in_one_no_results).getVisibility());
    }

    @Test
    public void startedFromTheRoutingPanelAResultGoesBack() throws Exception {
        // A bare Activity plays the routing panel, the caller that expects a result.
        Activity routing = Robolectric.buildActivity(Activity.class).setup().get();
        routing.startActivityForResult(new Intent(app, SearchInOneActivity.class), 464);
        // The search screen is built from the intent that the caller actually started, so it
        // carries whatever startActivityForResult added.
        SearchInOneActivity activity = Robolectric.buildActivity(SearchInOneActivity.class,
                shadowOf(routing).getNextStartedActivity()).setup().get();
        // Gives the search screen a calling activity, as a screen started for a result would have.
        shadowOf(activity).setCallingActivity(routing.getComponentName());
        type(activity, "isaac");
        // The position comes from the rendered rows, so the row's text, not its index, picks the
        // result.
        list(activity).performItemClick(null, rows(activity, R.id.action_bar_search_tv).indexOf("Saint Isaac's Cathedral"), 0);
        assertTrue(activity.isFinishing());
        // The choice goes back as RESULT_OK, with the chosen name in the result intent's extras.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Saint Isaac's Cathedral", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }
}
