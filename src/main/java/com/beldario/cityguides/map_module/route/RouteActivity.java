/*
 * Keeps two parallel lists: routeItems holds the days with their database keys, and titles holds
 * the labels the ArrayAdapter shows. A single Firebase read under the routes node for the
 * signed-in user and this app fills routeItems through setRouteItems. setRouteItems then rebuilds
 * titles through updateAdapter. These two methods are the OnRoute callbacks. RoutesHelper receives
 * this activity, and showPicker receives the routeItems list itself. Tapping a row passes that
 * day's key as route_id to RouteMapActivity, with map_trigger "list".
 */
package com.beldario.cityguides.map_module.route;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.helpers.RoutesHelper;
import com.beldario.cityguides.interfaces.OnRoute;
import com.beldario.cityguides.objects.Route;
import com.beldario.cityguides.objects.RouteItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The user's day routes: one row per day, read from routes/&lt;uid&gt;/&lt;appId&gt; when the screen
 * opens; "days" asks for the number of days (RoutesHelper), a row opens that day's route on the map.
 */
public class RouteActivity extends SubActivity implements OnRoute {
    /**
     * Entry i here matches row i of titles, so a click position picks the day; updateAdapter keeps
     * the two the same length.
     */
    private final ArrayList<RouteItem> routeItems = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private RoutesHelper routesHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route);
        setBarParams();
        // The user id may be null here; the helper is built anyway, while the read below is
        // skipped.
        routesHelper = new RoutesHelper(this, new Settings().getAppId(this), FirebaseUtil.getUserId());
        ListView list = (ListView) findViewById(R.id.route_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RouteActivity.this, RouteMapActivity.class);
                intent.putExtra("route_id", routeItems.get(position).getKey());
                intent.putExtra("map_trigger", "list");
                startActivity(intent);
            }
        });
        findViewById(R.id.route_days).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routesHelper.showPicker(routeItems);
            }
        });
        String userId = FirebaseUtil.getUserId();
        // Without a signed-in user nothing is read and the list stays empty until setRouteItems is
        // called from elsewhere.
        if (userId != null) {
            FirebaseDatabase.getInstance().getReference().child(RoutesHelper.ROUTES).child(userId)
                    .child(new Settings().getAppId(this)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<RouteItem> items = new ArrayList<>();
                    for (DataSnapshot day : dataSnapshot.getChildren()) {
                        // Days keep the child order of the snapshot, and each key is what the map
                        // screen later receives as route_id.
                        items.add(new RouteItem(day.getValue(Route.class), day.getKey()));
                    }
                    setRouteItems(items);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "days not read: " + databaseError.getMessage());
                }
            });
        }
    }

    @Override
    public void setRouteItems(ArrayList<RouteItem> items) {
        if (items != routeItems) { // RoutesHelper hands back this list itself
            // Skipping the copy when the same list comes back matters: clear() would empty it and
            // addAll would then add nothing.
            routeItems.clear();
            routeItems.addAll(items);
        }
        updateAdapter();
    }

    @Override
    public void updateAdapter() {
        titles.clear();
        for (int i = 0; i < routeItems.size(); i++) {
            // Labels come from position, not from keys: three days give day_n with 1, 2 and 3.
            titles.add(getString(R.string.day_n, i + 1));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setTag() {
        // Sets the tag that the log line in onCancelled uses.
        TAG = "RouteActivity";
    }
}
