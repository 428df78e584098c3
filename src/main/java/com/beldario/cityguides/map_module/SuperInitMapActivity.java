/*
 * Reads the launch intent and saved state into fields that the map screen subclasses share: the
 * map id, server id, a target coordinate, whether to center the map, and the starting mode in
 * mapTrigger. On a first creation it can also open the search or routing screen, for a result, on
 * top of the map.
 */
package com.beldario.cityguides.map_module;

import android.content.Intent;
import android.os.Bundle;

import com.beldario.cityguides.helper.SubActivity;

public class SuperInitMapActivity extends SubActivity {

    private static final String TAG = "SuperInitMapActivity";

    protected String serverIdTemp;
    /**
     * Holds "list", "online_map" or "offline_map" as set by the tab listeners; the map starts on
     * the list.
     */
    protected String mapTrigger = "list";
    public String mapId = "";

    protected boolean isNeedMapCenter = false;
    protected boolean isRoutongShow = false;


    protected double goToLatitude = 0;
    protected double goToLongitude = 0;

    @Override
    public void setTag() {

    }

    @Override
    public void setBarParams() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the mode after recreation; getString gives null if the key was never saved.
            mapTrigger = savedInstanceState.getString("map_trigger");
        }

        String extraMapTrigger = "";

        // taking serverIdTemp
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "url" extra is stored as the map id; without any extras the id is "0".
            mapId = extras.getString("url");
            serverIdTemp = extras.getString("server_id");
            isNeedMapCenter = extras.getBoolean("is_need_map_center");

            // retrieve the data using keys
            // values have been passed from other activity
            goToLatitude = extras.getDouble("latitude", 0);
            goToLongitude = extras.getDouble("longitude", 0);

            boolean backToMainMenu = extras.getBoolean("backToMainMenu");

            boolean isNeedShowSearch = extras.getBoolean("isNeedShowSearch");
            // Only on a first creation, so recreating the activity does not open search again;
            // request code 133 marks its result.
            if (isNeedShowSearch && savedInstanceState == null) {
                Intent intent = new Intent(this, SearchActivity.class);
                if (backToMainMenu) intent.putExtra("backToMainMenu", true);
                startActivityForResult(intent, 133);
            }

            isRoutongShow = extras.getBoolean("isRoutingShow");
            if (isRoutongShow && savedInstanceState == null) {
                // Routing also saves map setting type 2 before opening RoutingActivity with
                // request code 174; if both flags are set, both screens are started.
                myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                Intent intent = new Intent(this, RoutingActivity.class);
                if (backToMainMenu) intent.putExtra("backToMainMenu", true);
                startActivityForResult(intent, 174);
            }

            extraMapTrigger = extras.getString("map_trigger");

        } else {
            mapId = "0";
        }

        // Only a non-empty extra on a first creation replaces mapTrigger, so its default "list" or
        // the restored value stays otherwise.
        if (savedInstanceState == null && extraMapTrigger != null && !extraMapTrigger.equals(""))
            mapTrigger = extraMapTrigger;
    }
}
