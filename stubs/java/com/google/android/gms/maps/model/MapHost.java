// Stand-in for the Google Play services maps client: the link from the shapes on a map to that map.
package com.google.android.gms.maps.model;

/** What markers, polylines and polygons ask of the map that holds them. */
public interface MapHost {
    /** Takes the marker, polyline or polygon off the map. */
    void removeOverlay(Object overlay);

    /** Opens the info window of the marker. */
    void showInfoWindow(Marker marker);

    /** Redraws the map after a shape changed. */
    void redraw();
}
