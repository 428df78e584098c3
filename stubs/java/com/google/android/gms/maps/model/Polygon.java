// Stand-in for the Google Play services maps client (com.google.android.gms.maps.model.Polygon).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled area on a map. Like the maps client, getPoints gives the outline closed: the first
 * point is repeated at the end when the options did not end with it.
 */
public final class Polygon {
    private final List<LatLng> points;
    private final MapHost host;
    private int fillColor;

    public Polygon(PolygonOptions options, MapHost host) {
        this.points = new ArrayList<>(options.getPoints());
        if (!points.isEmpty() && !points.get(0).equals(points.get(points.size() - 1))) {
            points.add(points.get(0));
        }
        this.host = host;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        host.redraw();
    }

    public void remove() {
        host.removeOverlay(this);
    }
}
