package com.beldario.cityguides.map_module;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides.R;
import com.beldario.cityguides.database.UserTable;
import com.beldario.cityguides.helper.ModelHelper;
import com.beldario.cityguides.interfaces.OnLongClickHelper;
import com.beldario.cityguides.objects.Favorite;

import org.mapsforge.core.model.LatLong;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The offline map at a given point (extras latitude, longitude, name) with the user's saved
 * places: their own points and their favourites; a long press saves a new user point there.
 */
public class OfflineMapActivity extends MapActivity implements OnLongClickHelper {
    private static final String TAG = "OfflineMapActivity";
    /** The user's favourites as markers rows, read from Firebase once the screen opens. */
    private volatile ArrayList<HashMap<String, String>> favorites = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getStringExtra("map_trigger") == null) {
            getIntent().putExtra("map_trigger", "offline_map");
        }
        super.onCreate(savedInstanceState);
        isNeedMapCenter = goToLatitude != 0 || goToLongitude != 0;
        new ModelHelper(this).getFavorites(appId).subscribe(new Consumer<ArrayList<Favorite>>() {
            @Override
            public void accept(ArrayList<Favorite> saved) {
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                // Index 0 is the favourites strip's first button.
                for (Favorite favorite : saved.subList(1, saved.size())) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("name", favorite.getName());
                    row.put("latitude", String.valueOf(favorite.getLatitude()));
                    row.put("longitude", String.valueOf(favorite.getLongitude()));
                    row.put("server_id", favorite.getServerId());
                    row.put("address", favorite.getAddress());
                    row.put("description", favorite.getDescription());
                    row.put("favorite", "1");
                    rows.add(row);
                }
                favorites = rows;
                getAllMarkersAsync();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.d(TAG, "favorites not loaded: " + throwable);
            }
        });
    }

    @Override
    protected synchronized SparseArray<HashMap<String, String>> getAllMarkers() {
        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> points = userTable.select(UserTable.allUserColumns, "user_point=?", new String[]{"1"});
        userTable.closeDatabase();
        for (HashMap<String, String> favorite : favorites) {
            points.append(points.size(), favorite);
        }
        String name = getIntent().getStringExtra("name");
        if (name != null && (goToLatitude != 0 || goToLongitude != 0)) {
            HashMap<String, String> point = new HashMap<>();
            point.put("name", name);
            point.put("latitude", String.valueOf(goToLatitude));
            point.put("longitude", String.valueOf(goToLongitude));
            point.put("server_id", "");
            points.append(points.size(), point);
        }
        data = points;
        return data;
    }

    /** Saves the pressed place as a user point and shows it. */
    @Override
    public void createMarkerByLongClick(LatLong latLong) {
        ContentValues values = new ContentValues();
        values.put("name", getString(R.string.my_point));
        values.put("latitude", latLong.latitude);
        values.put("longitude", latLong.longitude);
        values.put("user_point", 1);
        // A point without a server id gets a random one, as in SearchInOneActivity: the map keys
        // markers by it.
        values.put("server_id", String.valueOf(new Random().nextInt()));
        UserTable userTable = new UserTable(this);
        userTable.insert(values, null);
        userTable.closeDatabase();
        getAllMarkersAsync();
    }
}
