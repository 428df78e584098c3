/*
 * Loads the guide's restaurant rows, sorts them with MapHelper and lists them. A tap stacks a
 * FourSqFragment over the list in rest_container. appId and dbFileName are resolved once in
 * onCreate and reused by openRestaurant.
 */
package com.beldario.cityguides.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.FoursquareAdapter;
import com.beldario.cityguides.database.RestaurantsTable;
import com.beldario.cityguides.fragments.FourSqFragment;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.map_module.MapHelper;
import com.beldario.cityguides.objects.Restaurant;

import java.util.HashMap;

/**
 * The restaurant list of the guide (table of restaurants); a tap opens the restaurant's page.
 */
public class RestActivity extends SubActivity {
    private String appId;
    private String dbFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rest);
        setBarParams();
        appId = new Settings().getAppId(this);
        dbFileName = new Settings().getDbFileName(this, appId, TAG);
        RestaurantsTable table = new RestaurantsTable(this, dbFileName);
        // All rows are read before the database is closed, so the adapter works from the in-memory
        // map.
        SparseArray<HashMap<String, String>> data = table.select(RestaurantsTable.columns);
        table.closeDatabase();
        ListView list = (ListView) findViewById(R.id.rest_list);
        // The anonymous adapter sends each item tap to openRestaurant.
        list.setAdapter(new FoursquareAdapter(this, new MapHelper(myPreferencesManager).sortData(null, data), appId) {
            @Override
            public void openItem(Restaurant restaurant, View v) {
                openRestaurant(restaurant);
            }
        });
    }

    private void openRestaurant(Restaurant restaurant) {
        Bundle bundle = new Bundle();
        bundle.putInt("toolbarHeight", 0);
        // getDimension returns pixels as a float, and the cast drops any fractional part.
        bundle.putInt("placeHolderHeight", (int) getResources().getDimension(R.dimen.dp200));
        bundle.putSerializable("foursquare", restaurant);
        bundle.putBoolean("isFromGoogleMap", true);
        bundle.putBoolean("showHeaderImmediately", true);
        bundle.putString("appId", appId);
        bundle.putInt("titleColor", titleColor);
        FourSqFragment fragment = new FourSqFragment();
        fragment.setArguments(bundle);
        // The database file name goes to the fragment through a setter rather than through the
        // arguments bundle.
        fragment.setDbFileName(dbFileName);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.rest_container, fragment);
        // On the back stack, Back removes the fragment and returns to the list.
        // commitAllowingStateLoss lets the commit run after state is saved, at the cost that the
        // change may be lost on restore.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void setTag() {
        TAG = "RestActivity";
    }
}
