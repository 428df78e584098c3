// Stand-in for the Google Play services maps client (com.google.android.gms.maps.model.Polyline).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points on a map, drawn black. */
public final class Polyline {
    private final List<LatLng> points;
    private final MapHost host;

    public Polyline(PolylineOptions options, MapHost host) {
        this.points = new ArrayList<>(options.getPoints());
        this.host = host;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        host.removeOverlay(this);
    }
}
