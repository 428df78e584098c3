package com.beldario.cityguides.map_module.route;

import android.content.Intent;
import android.os.Bundle;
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
import com.beldario.cityguides.objects.RouteItem;

import java.util.ArrayList;

/**
 * The user's day routes: one row per day; "days" asks for the number of days (RoutesHelper),
 * a row opens that day's route on the map.
 */
public class RouteActivity extends SubActivity implements OnRoute {
    private final ArrayList<RouteItem> routeItems = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private RoutesHelper routesHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route);
        setBarParams();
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
    }

    @Override
    public void setRouteItems(ArrayList<RouteItem> items) {
        if (items != routeItems) { // RoutesHelper hands back this list itself
            routeItems.clear();
            routeItems.addAll(items);
        }
        updateAdapter();
    }

    @Override
    public void updateAdapter() {
        titles.clear();
        for (int i = 0; i < routeItems.size(); i++) {
            titles.add(getString(R.string.day_n, i + 1));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setTag() {
        TAG = "RouteActivity";
    }
}
