/*
 * Drives SearchActivity under Robolectric on the sample city's database, which is installed before
 * each activity is built. Each test types into a search field and then waits with
 * ContentCity.waitFor until the list's adapter becomes the expected type, because results arrive
 * asynchronously. The POI tab and the address tab belong to one activity. The address tab is
 * reached by clicking search_switch_to_address and idling, then optionally choosing the offline
 * radio; without it the query goes to the geocoder served by StandInServer. A picked result leaves
 * in one of two ways: as the activity's result intent when a calling activity is set, or as an
 * OfflineMapActivity intent carrying name and coordinates.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.ContentCity;
import com.beldario.cityguides.database.UserTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The POI and the offline address search of SearchActivity over the sample city's database, the
 * online one against the stand-in geocoder, the address history; a search started for a result
 * returns the point.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentsTest {

    /**
     * Built fresh in setUp, so each test starts on the POI tab with empty fields.
     */
    private SearchActivity activity;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built, so every search below queries the sample city's
        // data.
        SampleCity.installDatabase(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    @Test
    public void poiSearchFindsMultiWordNameAndNothingForUnknownName() {
        ListView list = activity.findViewById(R.id.search_poi_listview);
        ((EditText) activity.findViewById(R.id.search_poi_edit_text)).setText("hermitage museum");
        // The adapter is swapped in only once the query completes, so waiting on its type avoids
        // reading a previous or absent adapter.
        ContentCity.waitFor(() -> list.getAdapter() instanceof SearchPoiAdapter);
        // The lower-case query "hermitage museum" yields exactly one row titled "Hermitage
        // Museum", so matching ignores case and spans both words.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hermitage Museum", rowText(list.getAdapter(), list, 0, R.id.search_poi_title));

        ((EditText) activity.findViewById(R.id.search_poi_edit_text)).setText("no such place");
        // A query with no match leaves the list with no adapter at all, rather than an empty one.
        ContentCity.waitFor(() -> list.getAdapter() == null);
    }

    @Test
    public void poiSearchStartedForAResultReturnsThePoint() {
        // With a calling activity set, clicking a row finishes the activity and puts the point
        // into the result intent.
        shadowOf(activity).setCallingActivity(new ComponentName(activity, RoutingActivity.class));
        ListView list = activity.findViewById(R.id.search_poi_listview);
        ((EditText) activity.findViewById(R.id.search_poi_edit_text)).setText("hermitage museum");
        ContentCity.waitFor(() -> list.getAdapter() instanceof SearchPoiAdapter);
        // The row view is built by the adapter and clicked directly; it needs no layout in a
        // window.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Hermitage Museum", result.getStringExtra("name"));
        // Only checks that the latitude lies north of 59.9, which is enough to tell a real point
        // from the default 0.
        assertTrue(result.getDoubleExtra("latitude", 0) > 59.9);
    }

    @Test
    public void offlineAddressSearchMatchesEveryWordAndClearsOnNoResult() {
        activity.findViewById(R.id.search_switch_to_address).performClick();
        // Lets the tab switch finish before the radio on the address tab is clicked.
        SampleCity.idle();
        activity.findViewById(R.id.search_by_address_offline_radio).performClick();
        ListView list = activity.findViewById(R.id.search_by_address_listview);
        EditText edit = activity.findViewById(R.id.search_by_address_edit_text);

        // "nevsky prosp" yields two rows, both starting with "Nevsky Prospekt", so every word must
        // match and the last one may match as a prefix.
        edit.setText("nevsky prosp");
        ContentCity.waitFor(() -> list.getAdapter() instanceof SearchAddressOwnTableAdapter);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(rowText(list.getAdapter(), list, i, R.id.search_by_address_adapter_title)
                    .startsWith("Nevsky Prospekt"));
        }

        // Two unknown words match nothing, and as on the POI tab the adapter is removed.
        edit.setText("zzzz qqqq");
        ContentCity.waitFor(() -> list.getAdapter() == null);
        assertNull(list.getAdapter());
    }

    @Test
    public void onlineAddressSearchShowsTheGeocodersAnswerWhichOpensTheMap() {
        // Started before the text is typed, so the geocoder request finds the server.
        StandInServer.start();
        activity.findViewById(R.id.search_switch_to_address).performClick();
        SampleCity.idle();
        ListView list = activity.findViewById(R.id.search_by_address_listview);
        ((EditText) activity.findViewById(R.id.search_by_address_edit_text)).setText("nevsky prospekt");
        ContentCity.waitFor(() -> list.getAdapter() instanceof SearchByAddressAdapter);
        assertTrue(list.getAdapter().getCount() > 0);
        // Kept so the same string can be compared with the name extra of the map intent.
        String address = rowText(list.getAdapter(), list, 0, R.id.search_by_address_adapter_title);
        assertTrue(address, address.contains("Nevsky Prospekt"));
        // The click listener sits on the inner layout rather than the row root, so that view is
        // the one clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.search_by_address_adapter_layout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(address, open.getStringExtra("name"));
        assertTrue(open.getDoubleExtra("latitude", 0) > 59.9);
    }

    @Test
    public void addressTabListsTheUsersPointsAsHistory() {
        // A row flagged user_point goes into the user table; the address tab lists such rows
        // before any query is typed.
        ContentValues values = new ContentValues();
        values.put("name", "My point");
        values.put("latitude", 59.94);
        values.put("longitude", 30.32);
        values.put("user_point", 1);
        UserTable users = new UserTable(activity);
        users.insert(values, null);
        users.closeDatabase();
        activity.findViewById(R.id.search_switch_to_address).performClick();
        SampleCity.idle();
        ListView list = activity.findViewById(R.id.search_by_address_listview);
        // Checked without waiting: with empty input the history adapter is already set once the
        // tab switch has idled.
        assertTrue(list.getAdapter() instanceof SearchByAddressHistoryAdapter);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("My point", rowText(list.getAdapter(), list, 0, R.id.search_by_address_adapter_title));
        list.getAdapter().getView(0, null, list).findViewById(R.id.search_by_address_adapter_layout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), open.getComponent().getClassName());
        // The stored coordinate reaches the intent unchanged, checked to within 1e-9.
        assertEquals(59.94, open.getDoubleExtra("latitude", 0), 1e-9);
    }

    /**
     * Asks the adapter for a fresh view at the position, with no view to recycle, and reads the
     * text of the child with the given id, which must be a TextView or the cast throws.
     */
    private static String rowText(ListAdapter adapter, ListView list, int position, int id) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }
}
