package com.beldario.cityguides.objects;

/**
 * A route together with its Firebase key.
 */
public class RouteItem {

    private final Route route;
    private final String key;

    public RouteItem(Route route, String key) {
        this.route = route;
        this.key = key;
    }

    public Route getRoute() {
        return route;
    }

    public String getKey() {
        return key;
    }
}
