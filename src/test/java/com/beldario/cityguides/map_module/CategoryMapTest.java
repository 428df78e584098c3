/*
 * Installs the sample city's database and offline map before each test, then starts MapActivity
 * for the sights map with a map_trigger extra that picks the first tab. Tests click real views of
 * the activity and inspect its public fields, its fragment manager and the mapsforge layer list;
 * controller is kept so a test can recreate the activity. Helpers scan the layer list to find the
 * first point marker, count point markers, find the tile renderer and find the selection circle,
 * while hasAd walks the view tree for a banner.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.ContentCity;
import com.beldario.cityguides.fragments.ContactPageFragment;
import com.beldario.cityguides.fragments.InfoWindowFragment;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The category map (MapActivity): its list, online and offline tabs; on the offline map a marker
 * tap shows the selection circle and the info window, whose tap opens the point's page; the picked
 * tab after a rotation; a search without hits and its clear; the zoom buttons' limits; my location;
 * the banner and the purchase overlay only for non-premium users.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryMapTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SampleCity.installDatabase(context);
        SampleCity.installOfflineMap(context);
    }

    /**
     * Set by start or by the test itself, so recreate acts on the latest activity.
     */
    private ActivityController<MapActivity> controller;

    /**
     * setup runs the activity through create, start and resume; idle then lets queued work finish
     * before the activity is returned.
     */
    private MapActivity start(String trigger) {
        Intent intent = new Intent(context, MapActivity.class)
                .putExtra("url", SampleCity.SIGHTS_MAP_ID).putExtra("map_trigger", trigger);
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        SampleCity.idle();
        return controller.get();
    }

    @Test
    public void tabsShowListOnlineAndOfflineMapAndAMarkerTapOpensItsPage() {
        MapActivity activity = start("list");
        // The list is ready once its adapter exists and holds one row per data item, with at least
        // one item.
        ContentCity.waitFor(() -> activity.lv.getAdapter() != null && activity.data.size() > 0
                && activity.lv.getAdapter().getCount() == activity.data.size());

        activity.findViewById(R.id.map_switch_to_map).performClick();
        assertTrue(activity.myMapFragment.isAdded());
        SampleCity.idle();
        activity.findViewById(R.id.map_switch_to_offline_map).performClick();
        MapOsmForgeFragment fragment = activity.mapOsmForgeFragment;
        assertTrue(fragment.isAdded());
        SampleCity.settle(fragment);

        MyMarker marker = marker(fragment);
        // The marker's map position is turned into screen pixels so the tap lands on it; the same
        // point is passed as both positions of the tap.
        Point at = fragment.mapView.getMapViewProjection().toPixels(marker.getLatLong());
        // The tap is sent through the tile renderer layer at the marker's own position.
        tiles(fragment).onTap(marker.getLatLong(), at, at);
        SampleCity.idle();
        Marker circle = selection(fragment);
        assertTrue(circle.isVisible());
        assertEquals(marker.getLatLong(), circle.getLatLong());
        // The info window goes into the frame container, apart from the container that holds the
        // map itself.
        InfoWindowFragment info = (InfoWindowFragment) activity.fm.findFragmentById(R.id.map_frame_container);
        assertNotNull(info);

        info.getView().performClick();
        SampleCity.idle();
        // Tapping the info window swaps the map for the point's contact page and hides the tab
        // switcher.
        assertTrue(activity.fm.findFragmentById(R.id.map_fragment_container) instanceof ContactPageFragment);
        assertEquals(View.GONE, activity.switcherLayout.getVisibility());
    }

    @Test
    public void thePickedTabOutlivesARotation() {
        start("list").findViewById(R.id.map_switch_to_offline_map).performClick();
        // recreate saves state, destroys the activity and builds a new one; the offline map must
        // come back in the map container without another click.
        MapActivity rotated = controller.recreate().get();
        SampleCity.idle();
        assertTrue(rotated.fm.findFragmentById(R.id.map_fragment_container) instanceof MapOsmForgeFragment);
    }

    @Test
    public void searchAskedForByTheIntentIsNotStartedAgainAfterARotation() {
        Intent intent = new Intent(context, MapActivity.class).putExtra("url", SampleCity.SIGHTS_MAP_ID)
                .putExtra("map_trigger", "list").putExtra("isNeedShowSearch", true);
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        SampleCity.idle();
        // The isNeedShowSearch extra makes the first creation start SearchActivity once.
        assertEquals(1, searchStarts(controller.get()));
        MapActivity rotated = controller.recreate().get();
        SampleCity.idle();
        // The recreated activity gets the same intent but must not start the search again.
        assertEquals(0, searchStarts(rotated));
    }

    /** Takes the activities started so far and counts the SearchActivity among them. */
    private static int searchStarts(MapActivity activity) {
        int count = 0;
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue and a later call counts only newer starts.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            count += SearchActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void searchWithoutHitsEmptiesTheMapAndItsClearBringsEachPointBackOnce() {
        MapActivity activity = start("offline_map");
        MapOsmForgeFragment fragment = activity.mapOsmForgeFragment;
        SampleCity.settle(fragment);
        int shown = markerCount(fragment);
        ((EditText) activity.findViewById(R.id.map_search_view)).setText("zzz");
        // Typing zzz matches nothing; the wait ends only when both the list data and the point
        // markers are gone.
        ContentCity.waitFor(() -> activity.data.size() == 0 && markerCount(fragment) == 0);
        activity.findViewById(R.id.map_search_clear).performClick();
        SampleCity.settle(fragment);
        // After the clear the count equals the one before the search, so no point is added twice.
        assertEquals(shown, markerCount(fragment));
    }

    @Test
    public void zoomButtonsStopAt2And19AndMyLocationCentresTheMap() {
        MapActivity activity = start("offline_map");
        MapViewPosition position = activity.mapOsmForgeFragment.mapView.getModel().mapViewPosition;
        position.setZoomLevel((byte) 19);
        // At the top level of 19, plus leaves the zoom unchanged, while minus still lowers it by
        // one, to 18.
        activity.findViewById(R.id.offline_map_plus).performClick();
        assertEquals(19, position.getZoomLevel());
        activity.findViewById(R.id.offline_map_minus).performClick();
        assertEquals(18, position.getZoomLevel());
        position.setZoomLevel((byte) 2);
        // At the bottom level of 2, minus leaves the zoom unchanged.
        activity.findViewById(R.id.offline_map_minus).performClick();
        assertEquals(2, position.getZoomLevel());

        // no permission: it is asked for; no fix yet: "not found"
        View myLocation = activity.findViewById(R.id.easy_map_circle_small_second);
        myLocation.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 4411 is the request code the activity is expected to accept, and a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(4411, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        myLocation.performClick();
        assertEquals(context.getString(R.string.map_my_position_not_found), ShadowToast.getTextOfLatestToast());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.94);
        here.setLongitude(30.33);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // idle lets the simulated fix reach the activity before the next click asks for it.
        SampleCity.idle();
        myLocation.performClick();
        assertEquals(new LatLong(59.94, 30.33), position.getCenter());
    }

    @Test
    public void bannerAndBuyOverlayOnlyForNonPremiumUsers() {
        MyPreferencesManager prefs = new MyPreferencesManager(context);
        // The banner id and the used-up trial count are stored before either start, so
        // offline_map_access is the only difference between the two runs.
        prefs.saveStringPreferences("admob_number_banner", "banner-id");
        prefs.saveIntPreferences("offline_map_trial_counter", 5);
        MapActivity free = start("offline_map");
        // The non-premium run must hold an AdView somewhere in the offline fragment's view tree
        // and show the buy overlay.
        assertTrue(hasAd(free.mapOsmForgeFragment.getView()));
        assertEquals(View.VISIBLE, free.findViewById(R.id.map_buy_layout).getVisibility());

        // 1 marks the user premium; the second start builds a new activity, which reads the flag.
        prefs.saveIntPreferences("offline_map_access", 1);
        MapActivity premium = start("offline_map");
        assertTrue(!hasAd(premium.mapOsmForgeFragment.getView()));
        assertEquals(View.GONE, premium.findViewById(R.id.map_buy_layout).getVisibility());
    }

    /**
     * Depth-first search of the view tree that returns true at the first AdView found.
     */
    private static boolean hasAd(View view) {
        if (view instanceof AdView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasAd(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first MyMarker layer in layer order, or null if the map has none.
     */
    private static MyMarker marker(MapOsmForgeFragment fragment) {
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof MyMarker) {
                return (MyMarker) layer;
            }
        }
        return null;
    }

    private static int markerCount(MapOsmForgeFragment fragment) {
        int count = 0;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            count += layer instanceof MyMarker ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the first tile renderer layer, the one the tap test sends taps through.
     */
    private static TileRendererLayer tiles(MapOsmForgeFragment fragment) {
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) {
                return (TileRendererLayer) layer;
            }
        }
        return null;
    }

    /** The last plain marker: the selection circle. */
    private static Marker selection(MapOsmForgeFragment fragment) {
        Marker circle = null;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            // Comparing the exact class leaves out every subclass of Marker; null is returned if
            // the map has no plain marker.
            if (layer.getClass() == Marker.class) {
                circle = (Marker) layer;
            }
        }
        return circle;
    }
}
