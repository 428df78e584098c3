package com.beldario.cityguides.map_module.route;

import com.beldario.cityguides.map_module.FavoriteMapActivity;

/**
 * Picks one of the user's places for a route point on the map; a tap returns it as
 * FavoriteListActivity does.
 */
public class FavoriteRouteMapActivity extends FavoriteMapActivity {
}
