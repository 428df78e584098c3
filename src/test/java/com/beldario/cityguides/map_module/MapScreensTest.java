package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.database.UserTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens the map callers name: the coordinate search opening OfflineMapActivity at the point,
 * whose long press saves a user point; FavoriteListActivity returning the picked place.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SampleCity.installDatabase(context);
        SampleCity.installOfflineMap(context);
    }

    @Test
    public void coordinateSearchOpensTheOfflineMapWhereALongPressSavesAPoint() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.search_switch_to_coordinates).performClick();
        SampleCity.idle();
        ((EditText) search.findViewById(R.id.search_coordinates_latitude_start1)).setText("59");
        ((EditText) search.findViewById(R.id.search_coordinates_latitude_end1)).setText("9386");
        ((EditText) search.findViewById(R.id.search_coordinates_longitude_start1)).setText("30");
        ((EditText) search.findViewById(R.id.search_coordinates_longitude_end1)).setText("3141");
        search.findViewById(R.id.search_coordinates_search).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(59.9386, open.getDoubleExtra("latitude", 0), 1e-9);

        OfflineMapActivity map = Robolectric.buildActivity(OfflineMapActivity.class, open).setup().get();
        SampleCity.idle();
        MapOsmForgeFragment fragment = map.mapOsmForgeFragment;
        LatLong centre = fragment.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(59.9386, centre.latitude, 1e-6);
        TileRendererLayer tiles = null;
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) {
                tiles = (TileRendererLayer) layer;
            }
        }
        tiles.onLongPress(new LatLong(59.94, 30.32), new Point(0, 0), new Point(0, 0));
        SampleCity.waitFor(() -> map.data.size() == 1);
        UserTable users = new UserTable(context);
        assertEquals(1, users.select(UserTable.allUserColumns, "user_point=?", new String[]{"1"}).size());
        users.closeDatabase();
        assertEquals("59.94", map.data.valueAt(0).get("latitude"));
    }

    @Test
    public void favoriteListReturnsThePickedPlace() {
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
        SampleCity.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Summer Garden", result.getStringExtra("name"));
        assertEquals(59.9447, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("s1", result.getStringExtra("search_server_id"));
    }
}
