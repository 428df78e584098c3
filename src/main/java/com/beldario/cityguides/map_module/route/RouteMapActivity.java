package com.beldario.cityguides.map_module.route;

import android.location.Location;
import android.util.SparseArray;

import com.beldario.cityguides.database.RoutePointsTable;
import com.beldario.cityguides.map_module.MapActivity;
import com.beldario.cityguides.map_module.MapHelper;

import java.util.HashMap;
import java.util.Locale;

/**
 * One day route on the map: its points (route_points of extra "route_id", in my_order) and the
 * route's length along them.
 */
public class RouteMapActivity extends MapActivity {
    private static final String TAG = "RouteMapActivity";

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        RoutePointsTable table = new RoutePointsTable(this);
        data = table.select(RoutePointsTable.allUserColumns, "route_id=?",
                new String[]{String.valueOf(getIntent().getStringExtra("route_id"))}, "my_order ASC");
        table.closeDatabase();
        return data;
    }

    /** Straight-line length through the points in order, "x.xx km". */
    public String getAllDistance() {
        float metres = 0;
        float[] result = new float[1];
        for (int i = 1; i < data.size(); i++) {
            Location.distanceBetween(MapHelper.getLat(data.valueAt(i - 1)), MapHelper.getLng(data.valueAt(i - 1)),
                    MapHelper.getLat(data.valueAt(i)), MapHelper.getLng(data.valueAt(i)), result);
            metres += result[0];
        }
        return String.format(Locale.US, "%.2f km", metres / 1000);
    }
}
