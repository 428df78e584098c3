package com.beldario.cityguides.map_module;

import android.os.Bundle;

/**
 * Picks one of the user's places for a route: the favourites list; a tap returns latitude,
 * longitude, name and search_server_id (MarkersAdapter).
 */
public class FavoriteListActivity extends FavoriteMapActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("map_trigger", "list");
        super.onCreate(savedInstanceState);
    }
}
