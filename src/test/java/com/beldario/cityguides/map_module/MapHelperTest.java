package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.util.SparseArray;

import com.beldario.cityguides.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The order of the map lists: MarkersSorted through MapHelper.sortData.
 */
@RunWith(RobolectricTestRunner.class)
public class MapHelperTest {

    private static HashMap<String, String> marker(String name, double lat, boolean recommended) {
        HashMap<String, String> item = new HashMap<>();
        item.put("name", name);
        item.put("latitude", String.valueOf(lat));
        item.put("longitude", "30.3");
        item.put("recommended", recommended ? "1" : "0");
        return item;
    }

    @Test
    public void recommendedFirstThenNearestFirst() {
        SparseArray<HashMap<String, String>> data = new SparseArray<>();
        // 40 rows: every fifth recommended, latitude (so distance) shuffled.
        for (int i = 0; i < 40; i++) {
            data.append(i, marker("m" + i, 59.9 + ((i * 17) % 40) * 0.001, i % 5 == 0));
        }
        Location here = new Location("");
        here.setLatitude(59.9);
        here.setLongitude(30.3);
        MarkersSorted.sortType = MarkersSorted.SORT_BY_DISTANCE;
        MarkersSorted[] sorted = new MapHelper(new MyPreferencesManager(RuntimeEnvironment.getApplication()))
                .sortData(here, data);

        assertEquals(40, sorted.length);
        for (int i = 1; i < sorted.length; i++) {
            boolean previousRecommended = "1".equals(sorted[i - 1].item.get("recommended"));
            boolean recommended = "1".equals(sorted[i].item.get("recommended"));
            String order = sorted[i - 1].item.get("name") + " before " + sorted[i].item.get("name");
            if (previousRecommended == recommended) {
                assertEquals(order, true, sorted[i - 1].distance <= sorted[i].distance);
            } else {
                assertEquals(order, true, previousRecommended);
            }
        }
    }
}
