// Stand-in for the Google Play services location API (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

/** How often and how precisely fixes are wanted; the stand-in takes no update requests, so nothing is kept. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
