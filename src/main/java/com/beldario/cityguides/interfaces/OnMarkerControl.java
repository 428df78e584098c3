package com.beldario.cityguides.interfaces;

import com.beldario.cityguides.objects.Marker;

/**
 * A screen that opens and closes a point of interest's detail page.
 */
public interface OnMarkerControl {
    void openDetailMarker(Marker marker);

    void closeMarkerDetailFragment();
}
