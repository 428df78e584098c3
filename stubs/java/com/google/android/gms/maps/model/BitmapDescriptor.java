// Stand-in for the Google Play services maps client (com.google.android.gms.maps.model.BitmapDescriptor).
package com.google.android.gms.maps.model;

/** A marker image: the drawable resource that the map draws for the marker. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id, 0 for the default marker. */
    public int getResourceId() {
        return resourceId;
    }
}
