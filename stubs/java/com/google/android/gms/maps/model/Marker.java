// Stand-in for the Google Play services maps client (com.google.android.gms.maps.model.Marker).
package com.google.android.gms.maps.model;

/** A marker on a map, made by GoogleMap.addMarker from its options. */
public final class Marker {
    private final MarkerOptions options;
    private final MapHost host;

    public Marker(MarkerOptions options, MapHost host) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
