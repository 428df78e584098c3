/*
 * Drives in Robolectric the map screens that other parts of the app open, against the sample city
 * database and offline map installed in setUp. Most tests start a screen from the intent its
 * caller builds (captured from SearchActivity, IntentChooser or DownloadRouteActivity, or rebuilt
 * by contactPageIntent), then wait with ContentCity.waitFor or SampleCity.settle before checking
 * markers, the map centre, stored rows or the result intent. Places are seeded into UserTable
 * through insertPlace or inline ContentValues, closing the database each time. The shared-route
 * test serves JSON from a local HttpServer that is stopped in a finally block.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.ContentCity;
import com.beldario.cityguides.database.UserTable;
import com.beldario.cityguides.helper.IntentChooser;
import com.beldario.cityguides.map_module.contact_page.SimpleOfflineMapActivity;
import com.beldario.cityguides.map_module.contact_page.SimpleOnlineMapActivity;
import com.beldario.cityguides.map_module.route.DownloadRouteActivity;
import com.beldario.cityguides.map_module.route.RouteMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * The screens the map callers name: the coordinate search opening OfflineMapActivity at the point,
 * whose long press saves a user point; FavoriteListActivity returning the picked place; the
 * favourites menu's FavoriteMapActivity; a contact page's place on the offline and the online map;
 * a shared route downloaded onto the route map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SampleCity.installDatabase(context);
        // Every test reads the city database, even the screens that never show the offline map, so
        // both installers run for each one.
        SampleCity.installOfflineMap(context);
    }

    @Test
    public void coordinateSearchOpensTheOfflineMapWhereALongPressSavesAPoint() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.search_switch_to_coordinates).performClick();
        // Draining the main looper after the switch lets any work it posted finish before the
        // coordinate fields are typed into.
        SampleCity.idle();
        ((EditText) search.findViewById(R.id.search_coordinates_latitude_start1)).setText("59");
        ((EditText) search.findViewById(R.id.search_coordinates_latitude_end1)).setText("9386");
        ((EditText) search.findViewById(R.id.search_coordinates_longitude_start1)).setText("30");
        ((EditText) search.findViewById(R.id.search_coordinates_longitude_end1)).setText("3141");
        // Each coordinate is typed as its whole part and its digits after the point: the
        // assertions expect 59 and 9386 to arrive as latitude 59.9386, and the longitude fields
        // hold 30 and 3141 the same way.
        search.findViewById(R.id.search_coordinates_search).performClick();
        // The started intent is only recorded, not launched; the map screen is built from it by
        // hand below.
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(59.9386, open.getDoubleExtra("latitude", 0), 1e-9);

        OfflineMapActivity map = Robolectric.buildActivity(OfflineMapActivity.class, open).setup().get();
        SampleCity.idle();
        MapOsmForgeFragment fragment = map.mapOsmForgeFragment;
        // The map is expected to open centred on the searched latitude, checked to within 1e-6
        // degrees.
        LatLong centre = fragment.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(59.9386, centre.latitude, 1e-6);
        // Keeps the last TileRendererLayer found; with none, the long press below throws a
        // NullPointerException.
        TileRendererLayer tiles = null;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) {
                tiles = (TileRendererLayer) layer;
            }
        }
        // Calling the layer's long-press handler directly simulates a user's long press at that
        // point; the two screen points passed are not checked.
        tiles.onLongPress(new LatLong(59.9388, 30.3145), new org.mapsforge.core.model.Point(0, 0),
                new org.mapsforge.core.model.Point(0, 0));
        // Polls until the screen's data holds the one new point, then expects exactly one row with
        // user_point set to 1 in the table.
        ContentCity.waitFor(() -> map.data.size() == 1);
        UserTable users = new UserTable(context);
        assertEquals(1, users.select(UserTable.allUserColumns, "user_point=?", new String[]{"1"}).size());
        users.closeDatabase();
        // The screen keeps the latitude as text, so it is compared as the string 59.9388.
        assertEquals("59.9388", map.data.valueAt(0).get("latitude"));
        SampleCity.settle(fragment);
        // the next refresh keys the shown markers by server_id: the first point stays, a second joins
        tiles.onLongPress(new LatLong(59.9384, 30.3138), new org.mapsforge.core.model.Point(0, 0),
                new org.mapsforge.core.model.Point(0, 0));
        ContentCity.waitFor(() -> map.data.size() == 2);
        SampleCity.settle(fragment);
        // Two marker ids after settling show that the second point joined the first rather than
        // replacing it.
        assertEquals(2, SampleCity.markerIds(fragment).size());
    }

    @Test
    public void favoriteListReturnsThePickedPlace() {
        // A single favourite row with name, coordinates, the favorite flag and a server id; the
        // list is expected to show just this row.
        ContentValues values = new ContentValues();
        values.put("name", "Summer Garden");
        values.put("latitude", 59.9447);
        values.put("longitude", 30.3365);
        values.put("favorite", 1);
        values.put("server_id", "s1");
        UserTable users = new UserTable(context);
        users.insert(values, null);
        users.closeDatabase();

        FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        ListView list = activity.lv;
        ContentCity.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row view is taken from the adapter and clicked directly, without the list ever being
        // laid out on screen.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Summer Garden", result.getStringExtra("name"));
        assertEquals(59.9447, result.getDoubleExtra("latitude", 0), 1e-9);
        // The server id comes back under the key search_server_id, not server_id.
        assertEquals("s1", result.getStringExtra("search_server_id"));
    }

    @Test
    public void favoritesMenuListsTheFavouritesAndUserPointsOnly() {
        // One row per flag column; the row marked only updated checks that the screen leaves out
        // places that are neither favourites nor user points.
        insertPlace("Summer Garden", 59.9447, 30.3365, "favorite");
        insertPlace("My point", 59.94, 30.32, "user_point");
        insertPlace("Seen once", 59.93, 30.33, "updated");
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // The IntentChooser constructor starts the next screen on the given activity; the test
        // captures that intent instead of naming FavoriteMapActivity itself.
        new IntentChooser(menu, "favorites", null, "Favourites");
        Intent open = shadowOf(menu).getNextStartedActivity();
        FavoriteMapActivity activity = Robolectric.buildActivity(FavoriteMapActivity.class, open).setup().get();
        // A count of exactly two shows that the updated row was left out.
        ContentCity.waitFor(() -> activity.lv.getAdapter() != null && activity.lv.getAdapter().getCount() == 2);
        assertTrue(activity.mapListViewFragment.isAdded());
    }

    @Test
    public void contactPageOfflineMapShowsThePlaceAtTheCentre() {
        SimpleOfflineMapActivity map = Robolectric.buildActivity(SimpleOfflineMapActivity.class,
                contactPageIntent(SimpleOfflineMapActivity.class)).setup().get();
        MapOsmForgeFragment fragment = map.mapOsmForgeFragment;
        SampleCity.settle(fragment);
        // Centre and marker are compared by LatLong equality, not within a tolerance, so both must
        // match the intent's coordinates exactly.
        assertEquals(new LatLong(59.9343, 30.3351), fragment.mapView.getModel().mapViewPosition.getCenter());
        // Keeps the last MyMarker among the layers; the assertions expect it to be the place from
        // the intent.
        MyMarker place = null;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            place = layer instanceof MyMarker ? (MyMarker) layer : place;
        }
        assertEquals(new LatLong(59.9343, 30.3351), place.getLatLong());
        assertEquals("Cafe Singer", place.getItem().get("name"));
    }

    @Test
    public void contactPageOnlineMapShowsThePlaceWhoseTapOpensItsInfoWindow() {
        SimpleOnlineMapActivity activity = Robolectric.buildActivity(SimpleOnlineMapActivity.class,
                contactPageIntent(SimpleOnlineMapActivity.class)).setup().get();
        assertTrue(activity.myMapFragment.isAdded());
        MapView mapView = activity.findViewById(R.id.my_map_fragment_map);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        // Polls until the map callback has fired, the view has a width so the projection yields
        // real screen points, and the screen has read its one place.
        ContentCity.waitFor(() -> map[0] != null && mapView.getWidth() > 0 && activity.data.size() == 1);
        Point place = map[0].getProjection().toScreenLocation(new LatLng(59.9343, 30.3351));
        // When the map got ready before the place was read, its marker comes only with the
        // refresh 500 ms after the read; until then a tap finds no marker.
        ContentCity.waitFor(() -> {
            long now = SystemClock.uptimeMillis();
            // The tap lands 4 pixels above the projected point of the place, with up 50 ms after
            // down.
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, place.x, place.y - 4, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, place.x, place.y - 4, 0));
            // Advancing the clock past the double-tap timeout lets the down-up pair be handled as
            // a single tap before the container is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
            // An info window fragment in map_frame_container shows that the tap hit the marker;
            // until then the loop taps again.
            return activity.fm.findFragmentById(R.id.map_frame_container) != null;
        });
        TextView title = activity.fm.findFragmentById(R.id.map_frame_container).getView()
                .findViewById(R.id.info_window_title);
        assertEquals("Cafe Singer", title.getText().toString());
    }

    @Test
    public void sharedRouteIsStoredAndShownOnTheRouteMap() throws Exception {
        StandInServer.start(); // the proxy stays out of loopback addresses
        // Two points with server ids 901 and 902 in that order; the route map is expected to keep
        // that order in its data and show one marker per id.
        byte[] json = ("{\"name\":\"Day 1\",\"type\":\"foot\",\"points\":["
                + "{\"server_id\":\"901\",\"name\":\"Summer Garden\",\"latitude\":59.9447,\"longitude\":30.3365},"
                + "{\"server_id\":\"902\",\"name\":\"Hermitage\",\"latitude\":59.9398,\"longitude\":30.3146}]}").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /route.json is served; any other path, such as /none.json, gets the server's
        // default not-found response.
        server.createContext("/route.json", exchange -> {
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A failed download is expected to show the no-connection toast and finish without
            // opening the route map.
            DownloadRouteActivity missing = download(host + "/none.json");
            assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(missing).getNextStartedActivity());

            Intent open = shadowOf(download(host + "/route.json")).getNextStartedActivity();
            assertEquals(RouteMapActivity.class.getName(), open.getComponent().getClassName());
            RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, open).setup().get();
            SampleCity.settle(map.mapOsmForgeFragment);
            assertEquals("Summer Garden", map.data.valueAt(0).get("name"));
            assertEquals("Hermitage", map.data.valueAt(1).get("name"));
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("901", "902")),
                    SampleCity.markerIds(map.mapOsmForgeFragment));
        } finally {
            // stop(0) shuts the server down at once, also when an assertion has failed.
            server.stop(0);
        }
    }

    private DownloadRouteActivity download(String url) {
        DownloadRouteActivity activity = Robolectric.buildActivity(DownloadRouteActivity.class,
                new Intent(context, DownloadRouteActivity.class).putExtra("url", url)).setup().get();
        // Returns only once the activity is finishing, which both the failed and the successful
        // download reach.
        ContentCity.waitFor(activity::isFinishing);
        return activity;
    }

    /** The intent MoreInfoFragment.openMap builds for a restaurant. */
    private Intent contactPageIntent(Class<?> screen) {
        // The place is given by server id 501, its coordinates and its name together with
        // is_need_map_center; both contact-page tests check their map against these same
        // coordinates and name.
        return new Intent(context, screen).putExtra("server_id", "501").putExtra("latitude", 59.9343)
                .putExtra("longitude", 30.3351).putExtra("name", "Cafe Singer").putExtra("is_need_map_center", true)
                .setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    private void insertPlace(String name, double latitude, double longitude, String flag) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        // The flag argument names the column set to 1, so one helper seeds favourites, user points
        // or rows with any other flag.
        values.put(flag, 1);
        UserTable users = new UserTable(context);
        users.insert(values, null);
        users.closeDatabase();
    }
}
