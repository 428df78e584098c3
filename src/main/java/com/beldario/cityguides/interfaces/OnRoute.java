package com.beldario.cityguides.interfaces;

import com.beldario.cityguides.objects.RouteItem;

import java.util.ArrayList;

/**
 * A screen listing the user's day routes, told when they change.
 */
public interface OnRoute {
    void setRouteItems(ArrayList<RouteItem> routeItems);

    void updateAdapter();
}
