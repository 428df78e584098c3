package com.beldario.cityguides.helper;

/**
 * A map point; the map screens carry the zoom level to show it with in the altitude.
 */
public class GeoPoint {

    private static final String TAG = "GeoPoint";
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public GeoPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
