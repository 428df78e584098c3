package com.beldario.cityguides.interfaces;

import org.mapsforge.core.model.LatLong;

/**
 * A map screen that puts a marker where the user long-presses the offline map.
 */
public interface OnLongClickHelper {
    void createMarkerByLongClick(LatLong latLong);
}
