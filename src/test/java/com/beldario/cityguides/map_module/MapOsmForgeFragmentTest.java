/*
 * Runs MapActivity in Robolectric and checks the offline map fragment it hosts, using the sample
 * city database and offline map that setUp installs. Each test builds the activity through
 * startOfflineMap, which passes the sights map id and the offline_map trigger, drains the main
 * looper and returns the attached fragment. The tests then inspect the fragment's layers and
 * markers, count graph-loading errors in the log captured for the fragment's tag, or check the
 * toast and views after a route request.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.ContentCity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The offline map of MapActivity over the sample city: the .map file with the markers of the city
 * database, and routing without its graph.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOsmForgeFragmentTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both installers run before any activity is built, because the activity started by
        // startOfflineMap reads the preferences and files they write during setup().
        SampleCity.installDatabase(context);
        SampleCity.installOfflineMap(context);
    }

    private MapOsmForgeFragment startOfflineMap() {
        Intent intent = new Intent(context, MapActivity.class)
                .putExtra("url", SampleCity.SIGHTS_MAP_ID).putExtra("map_trigger", "offline_map");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // setup() only drives the lifecycle; draining the main looper lets posted work run so the
        // fragment is attached before the assertion.
        SampleCity.idle();
        assertTrue(activity.mapOsmForgeFragment.isAdded());
        return activity.mapOsmForgeFragment;
    }

    @Test
    public void loadsSampleMapAndPlacesTheSightsOfTheCityDatabase() {
        MapOsmForgeFragment fragment = startOfflineMap();
        // settle waits until the shown markers equal the points in view twice in a row, so
        // comparing the id sets here does not race the delayed marker refresh.
        SampleCity.settle(fragment);
        assertEquals(SampleCity.sightsServerIds(context), SampleCity.markerIds(fragment));
        boolean tiles = false;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            // The map counts as rendering tiles if any one layer is a TileRendererLayer, wherever
            // it sits in the layer list.
            tiles |= layer instanceof TileRendererLayer;
        }
        assertTrue(tiles);
    }

    @Test
    public void missingGraphFolderStopsAfterThreeTriesAndRoutesNothing() {
        SampleCity.deleteGraph(context);
        MapOsmForgeFragment fragment = startOfflineMap();
        fragment.loadGraphStorage("car");
        // Waits for exactly three logged graph errors with x back at 0; re-asserting the count
        // after idling checks that no fourth attempt is logged once the loop has ended.
        ContentCity.waitFor(() -> graphErrors() == 3 && fragment.x == 0);
        SampleCity.idle();
        assertEquals(3, graphErrors());

        // Both points fall inside the borders saved by installDatabase (latitude 59.925 to 59.955,
        // longitude 30.295 to 30.365).
        fragment.readyToRoute(59.9333, 30.3088, 59.9386, 30.3322, "car");
        ContentCity.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.update_your_map), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.myResponseList.isEmpty());
        assertEquals(0, fragment.x);
        // the route info with its loader goes
        assertEquals(View.GONE, fragment.getActivity().findViewById(R.id.map_routing_info).getVisibility());
    }

    @Test
    public void corruptMapFileOpensTheScreenWithoutTiles() throws Exception {
        // a broken download: the .map file holds a few junk bytes
        File map = new File(context.getFilesDir(), SampleCity.MAP_NAME + "-gh/" + SampleCity.MAP_NAME + ".map");
        // Eight junk bytes keep the file present at the expected path, so the activity must still
        // start and simply add no tile layer.
        Files.write(map.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        MapOsmForgeFragment fragment = startOfflineMap();
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            assertFalse(layer instanceof TileRendererLayer);
        }
    }

    private static long graphErrors() {
        // Matches on that exact message prefix, spelling included; a different logged wording
        // would leave the count at zero.
        return ShadowLog.getLogsForTag("MapOsmForgeFragment").stream()
                .filter(log -> log.msg.startsWith("An error happend")).count();
    }
}
