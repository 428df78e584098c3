// Stand-in for the Google Play services maps client (com.google.android.gms.maps.CameraUpdate).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after the move, from the camera before it and the map's size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
