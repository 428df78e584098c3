// Stand-in for the Google Play services location API (com.google.android.gms.location.LocationAvailability).
package com.google.android.gms.location;

/** Whether fixes can be had now; the stand-in's FusedLocationProviderApi makes none. */
public abstract class LocationAvailability {
    public abstract boolean isLocationAvailable();
}
