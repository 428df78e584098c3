package com.beldario.cityguides.objects;

/**
 * A route of the user's route list, known by its Firebase key.
 */
public class RouteItem {

    private final String key;

    public RouteItem(Route route, String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
