/*
 * Fetches the route JSON at the "url" extra with MyTaskGet, which calls back loadResults. That
 * method parses the answer, writes one route row and then one route_points row per point, and
 * opens RouteMapActivity on the new row id. Any RuntimeException from parsing or the database
 * shows the no-connection toast and closes the screen. A null result becomes the text "null",
 * which Gson parses to a JSON null; getAsJsonObject rejects it, so that case ends the same way.
 */
package com.beldario.cityguides.map_module.route;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.beldario.cityguides.database.RoutePointsTable;
import com.beldario.cityguides.database.RouteTable;
import com.beldario.cityguides.helper.MyTaskGet;
import com.beldario.cityguides.helper.Settings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a shared route (extra "url": JSON {name, type, points:[{server_id, name, latitude, longitude}]}),
 * stores it in the user database and opens it on the map.
 */
public class DownloadRouteActivity extends AppCompatActivity {
    private static final String TAG = "DownloadRouteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_gallery);
        new MyTaskGet(this, TAG).execute(getIntent().getStringExtra("url"));
    }

    /** Called by MyTaskGet with the parsed answer (null on failure). */
    public void loadResults(Object result) {
        long routeId;
        try {
            JsonObject route = new JsonParser().parse(String.valueOf(result)).getAsJsonObject();
            ContentValues values = new ContentValues();
            values.put("name", route.get("name").getAsString());
            values.put("type", route.get("type").getAsString());
            values.put("app_id", new Settings().getAppId(this));
            // All points are parsed before anything is written, so a point missing a field aborts
            // the import with no route row stored.
            List<ContentValues> pointValues = new ArrayList<>();
            // Points are numbered 0, 1, 2… in array order; RouteMapActivity reads them back sorted
            // by my_order.
            int order = 0;
            for (JsonElement element : route.getAsJsonArray("points")) {
                JsonObject point = element.getAsJsonObject();
                ContentValues pv = new ContentValues();
                pv.put("server_id", point.get("server_id").getAsString()); // the map keys its markers by it
                pv.put("name", point.get("name").getAsString());
                pv.put("latitude", point.get("latitude").getAsDouble());
                pv.put("longitude", point.get("longitude").getAsDouble());
                pv.put("my_order", order++);
                pointValues.add(pv);
            }
            RouteTable routeTable = new RouteTable(this);
            routeTable.createTableIfNotExists(); // user_db.sqlite gets only its first opener's table
            // The returned row id is what links every point to this route through route_id.
            routeId = routeTable.insert(values, null);
            routeTable.closeDatabase();
            RoutePointsTable pointsTable = new RoutePointsTable(this);
            try {
                pointsTable.createTableIfNotExists();
                for (ContentValues pv : pointValues) {
                    pv.put("route_id", routeId);
                    pointsTable.insert(pv, null);
                }
            } finally {
                pointsTable.closeDatabase();
            }
        } catch (RuntimeException e) {
            // The same toast appears for a bad answer and for a database failure.
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent intent = new Intent(this, RouteMapActivity.class);
        // The id is sent as a string because RouteMapActivity reads it with getStringExtra.
        intent.putExtra("route_id", String.valueOf(routeId));
        intent.putExtra("map_trigger", "offline_map");
        startActivity(intent);
        finish();
    }
}
