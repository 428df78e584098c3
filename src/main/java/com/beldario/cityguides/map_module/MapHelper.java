package com.beldario.cityguides.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.mapsforge.core.model.BoundingBox;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Marker list helpers of the map screens: sorts the markers of the city database by distance
 * (and by MarkersSorted.sortType), picks the markers inside the visible map bounds and tells
 * whether a point lies inside the offline map's borders.
 */
public class MapHelper {

    private static final String TAG = "MapHelper";

    public MapHelper(MyPreferencesManager myPreferencesManager) {
    }

    /**
     * Wraps each row with its distance from location in km (0 without a location) and its
     * "recommended" flag. MarkersSorted compares in descending order, so the ascending sort is
     * reversed: nearest (or A to Z, best rated, recommended) first.
     */
    public MarkersSorted[] sortData(Location location, SparseArray<HashMap<String, String>> data) {
        MarkersSorted[] result = new MarkersSorted[data == null ? 0 : data.size()];
        for (int i = 0; i < result.length; i++) {
            HashMap<String, String> item = data.valueAt(i);
            float distance = 0;
            if (location != null) {
                Location point = new Location("");
                point.setLatitude(getLat(item));
                point.setLongitude(getLng(item));
                distance = location.distanceTo(point) / 1000;
            }
            result[i] = new MarkersSorted(item, distance, "1".equals(item.get("recommended")));
        }
        Arrays.sort(result);
        Collections.reverse(Arrays.asList(result));
        Log.d(TAG, "sortData: " + result.length);
        return result;
    }

    /**
     * The rows lying inside the offline map's bounding box or the Google map's bounds (whichever
     * is given), under keys 0..n-1. Attractions and markers are filtered alike.
     */
    public SparseArray<HashMap<String, String>> getMarkersInBounds(SparseArray<HashMap<String, String>> data,
                                                                  BoundingBox boundingBox,
                                                                  LatLngBounds latLngBounds,
                                                                  boolean isAttractions) {
        SparseArray<HashMap<String, String>> result = new SparseArray<>();
        for (int i = 0; data != null && i < data.size(); i++) {
            HashMap<String, String> item = data.valueAt(i);
            double lat = getLat(item);
            double lng = getLng(item);
            if ((boundingBox != null && boundingBox.contains(lat, lng))
                    || (latLngBounds != null && latLngBounds.contains(new LatLng(lat, lng)))) {
                result.append(result.size(), item);
            }
        }
        return result;
    }

    /** The row's latitude, 0 when missing or unparsable. */
    public static double getLat(HashMap<String, String> item) {
        return parse(item.get("latitude"));
    }

    /** The row's longitude, 0 when missing or unparsable. */
    public static double getLng(HashMap<String, String> item) {
        return parse(item.get("longitude"));
    }

    /**
     * True when the point lies strictly inside the borders of the offline map saved in the
     * preferences (map_border_left/right/bottom/top); missing borders count as 0.
     */
    public static boolean isPointInMap(double lat, double lng) {
        double left = parse(Prefs.getLeftBorder());
        double right = parse(Prefs.getRightBorder());
        double bottom = parse(Prefs.getBottomBorder());
        double top = parse(Prefs.getTopBorder());
        return left < lng && lng < right && bottom < lat && lat < top;
    }

    private static double parse(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
