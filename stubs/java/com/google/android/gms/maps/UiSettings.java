// Stand-in for the Google Play services maps client (com.google.android.gms.maps.UiSettings).
package com.google.android.gms.maps;

/**
 * The map's controls and gestures, with the maps client's defaults: no zoom buttons, a
 * my-location button (shown while my location is on) and scrolling by drag.
 */
public final class UiSettings {
    private final GoogleMap map;
    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled = true;
    boolean scrollGesturesEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.updateControls();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateControls();
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    /** The stand-in map has no indoor maps, so this does nothing. */
    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    /** The stand-in map has no toolbar, so this does nothing. */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
