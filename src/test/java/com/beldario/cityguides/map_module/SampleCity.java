package com.beldario.cityguides.map_module;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.SparseArray;

import com.beldario.cityguides.activities.ContentCity;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;

import standin.SampleFiles;

import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.MapViewPosition;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Test support: puts the stand-in server's sample city (app id 7) where the app reads it (the
 * preferences, the city database, the offline map folder with the .map file and the graph), made
 * the way the stand-in server makes them; and waits for the app's background work.
 */
final class SampleCity {

    static final String APP_ID = "7";
    static final String SIGHTS_MAP_ID = "101";
    static final String MAP_NAME = "offlineMap" + APP_ID;

    private SampleCity() {
    }

    static void installDatabase(Context context) throws Exception {
        MyPreferencesManager prefs = new MyPreferencesManager(context);
        prefs.saveStringPreferences("APP_ID", APP_ID);
        prefs.saveStringPreferences("latitude_center", "59.9386");
        prefs.saveStringPreferences("longitude_center", "30.3141");
        prefs.saveStringPreferences("map_border_left", "30.295");
        prefs.saveStringPreferences("map_border_right", "30.365");
        prefs.saveStringPreferences("map_border_bottom", "59.925");
        prefs.saveStringPreferences("map_border_top", "59.955");
        prefs.saveIntPreferences("tip_tab_key_map", 1);
        prefs.saveIntPreferences("tip_tab_key_search", 1);
        File db = new File(new Settings().getDbFileName(context, APP_ID, "SampleCity"));
        db.getParentFile().mkdirs();
        SampleFiles.copyDatabase(APP_ID, db);
    }

    static void installOfflineMap(Context context) throws Exception {
        new MyPreferencesManager(context).saveStringPreferences("offline_map_name", MAP_NAME + ".zip");
        SampleFiles.unzipOfflineMap(APP_ID, context.getFilesDir());
    }

    /** Leaves the .map file, removes the routing graph. */
    static void deleteGraph(Context context) {
        File folder = new File(context.getFilesDir(), MAP_NAME + "-gh");
        for (File file : folder.listFiles()) {
            if (!file.getName().endsWith(".map")) {
                file.delete();
            }
        }
    }

    /** The server ids of the sights map's markers in the city database. */
    static Set<String> sightsServerIds(Context context) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new Settings().getDbFileName(context, APP_ID, "SampleCity"), null, SQLiteDatabase.OPEN_READONLY);
        Set<String> ids = new HashSet<>();
        Cursor cursor = db.rawQuery("SELECT server_id FROM markers WHERE map_id=?", new String[]{SIGHTS_MAP_ID});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return ids;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server ids of the markers on the offline map. */
    static Set<String> markerIds(MapOsmForgeFragment fragment) {
        Set<String> ids = new HashSet<>();
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof MyMarker) {
                ids.add(((MyMarker) layer).getServerId());
            }
        }
        return ids;
    }

    /**
     * Moves the clock until the offline map has settled, twice in a row: its zoom animation (timed
     * by the clock, stepped on mapsforge's animator thread) is over, the marker refresh that each
     * position change schedules 500 ms ahead (it hides the info window, and the first may come
     * before the map view has its size and place none) has run, and each point in view has its
     * marker. Left alone, the clock only moves on the app's background sleeps.
     */
    static void settle(MapOsmForgeFragment fragment) {
        MapViewPosition position = fragment.mapView.getModel().mapViewPosition;
        SuperMapActivity activity = (SuperMapActivity) fragment.getActivity();
        boolean[] settledBefore = {false};
        ContentCity.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Set<String> inView = new HashSet<>();
            SparseArray<HashMap<String, String>> rows = activity.mapHelper.getMarkersInBounds(
                    activity.data, fragment.mapView.getBoundingBox(), null, false);
            for (int i = 0; i < rows.size(); i++) {
                inView.add(rows.valueAt(i).get("server_id"));
            }
            boolean settled = !position.animationInProgress() && !inView.isEmpty()
                    && markerIds(fragment).equals(inView);
            boolean twice = settled && settledBefore[0];
            settledBefore[0] = settled;
            return twice;
        });
    }
}
