// Stand-in for the Google Play services maps client (com.google.android.gms.maps.OnMapReadyCallback).
package com.google.android.gms.maps;

/** Receives the map once it is ready (MapView.getMapAsync). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
