// Stand-in for the Google Play services maps client (com.google.android.gms.maps.model.VisibleRegion).
package com.google.android.gms.maps.model;

/** The part of the map that the view shows. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
