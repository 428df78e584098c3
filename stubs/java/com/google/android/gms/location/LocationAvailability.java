// Stand-in for the Google Play services location API (com.google.android.gms.location.LocationAvailability).
package com.google.android.gms.location;

/** Whether fixes can be had now: true while the GPS or the network provider is on. */
public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
