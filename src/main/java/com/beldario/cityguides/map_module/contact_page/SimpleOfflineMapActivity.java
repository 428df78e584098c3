package com.beldario.cityguides.map_module.contact_page;

import android.os.Bundle;

import com.beldario.cityguides.map_module.OfflineMapActivity;

/**
 * One place of a contact page (extras latitude, longitude, name) on the offline map.
 */
public class SimpleOfflineMapActivity extends OfflineMapActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("map_trigger", "offline_map");
        super.onCreate(savedInstanceState);
    }
}
