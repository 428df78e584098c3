/*
 * Holds one search row. Every text field is kept non-null, with null stored as "", and coordinates
 * default to 0. The map constructor reads the easy_search column names and parses numbers
 * leniently. getDistance stays 0 until setDistance has been called with a location.
 */
package com.beldario.cityguides.map_module.search;

import android.location.Location;

import java.util.HashMap;

/**
 * One row of the search-in-one screen (a point, category, address or history entry), as stored
 * in the easy_search tables, with its distance from the user in metres.
 */
public class PointItem {

    private static final String TAG = "PointItem";
    private String name = "";
    private String address = "";
    private String serverId = "";
    private String mapId = "";
    private double latitude;
    private double longitude;
    private boolean history;
    private float distance;

    public PointItem() {
    }

    /** From an easy_search row (EasySearchTable.ALL_COLUMNS). */
    public PointItem(HashMap<String, String> row) {
        setName(row.get("name"));
        setAddress(row.get("address"));
        setServerId(row.get("server_id"));
        setMapId(row.get("map_id"));
        // A missing or unparsable coordinate becomes 0 instead of throwing, e.g. "abc" gives 0.0.
        latitude = parse(row.get("latitude"));
        longitude = parse(row.get("longitude"));
        String isHistory = row.get("is_history");
        // Both stored forms count as history: "1", "true" or "TRUE" give true; null, "0" or
        // anything else give false.
        history = "1".equals(isHistory) || "true".equalsIgnoreCase(isHistory);
    }

    private static double parse(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId == null ? "" : serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId == null ? "" : mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean getHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    /** Metres from location to this point; 0 without a location or without a point. */
    public void setDistance(Location location) {
        // Reset first so that a later call without a location drops the earlier value.
        distance = 0;
        // A point at exactly 0,0 is treated as having no position, so such a row keeps distance 0
        // instead of the distance to that spot.
        if (location != null && (latitude != 0 || longitude != 0)) {
            float[] result = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, result);
            // distanceBetween writes the distance in metres to result[0]; it uses this item's
            // fields, not the original row.
            distance = result[0];
        }
    }

    public float getDistance() {
        return distance;
    }
}
