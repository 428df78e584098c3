package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The POI and the offline address search of SearchActivity over the sample city's database; a
 * search started for a result returns the point.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentsTest {

    private SearchActivity activity;

    @Before
    public void setUp() throws Exception {
        SampleCity.installDatabase(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    @Test
    public void poiSearchFindsMultiWordNameAndNothingForUnknownName() {
        ListView list = activity.findViewById(R.id.search_poi_listview);
        ((EditText) activity.findViewById(R.id.search_poi_edit_text)).setText("hermitage museum");
        SampleCity.waitFor(() -> list.getAdapter() instanceof SearchPoiAdapter);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hermitage Museum", rowText(list.getAdapter(), list, 0, R.id.search_poi_title));

        ((EditText) activity.findViewById(R.id.search_poi_edit_text)).setText("no such place");
        SampleCity.waitFor(() -> list.getAdapter() == null);
    }

    @Test
    public void poiSearchStartedForAResultReturnsThePoint() {
        shadowOf(activity).setCallingActivity(new ComponentName(activity, RoutingActivity.class));
        ListView list = activity.findViewById(R.id.search_poi_listview);
        ((EditText) activity.findViewById(R.id.search_poi_edit_text)).setText("hermitage museum");
        SampleCity.waitFor(() -> list.getAdapter() instanceof SearchPoiAdapter);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Hermitage Museum", result.getStringExtra("name"));
        assertTrue(result.getDoubleExtra("latitude", 0) > 59.9);
    }

    @Test
    public void offlineAddressSearchMatchesEveryWordAndClearsOnNoResult() {
        activity.findViewById(R.id.search_switch_to_address).performClick();
        SampleCity.idle();
        activity.findViewById(R.id.search_by_address_offline_radio).performClick();
        ListView list = activity.findViewById(R.id.search_by_address_listview);
        EditText edit = activity.findViewById(R.id.search_by_address_edit_text);

        edit.setText("nevsky prosp");
        SampleCity.waitFor(() -> list.getAdapter() instanceof SearchAddressOwnTableAdapter);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(rowText(list.getAdapter(), list, i, R.id.search_by_address_adapter_title)
                    .startsWith("Nevsky Prospekt"));
        }

        edit.setText("zzzz qqqq");
        SampleCity.waitFor(() -> list.getAdapter() == null);
        assertNull(list.getAdapter());
    }

    private static String rowText(ListAdapter adapter, ListView list, int position, int id) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }
}
