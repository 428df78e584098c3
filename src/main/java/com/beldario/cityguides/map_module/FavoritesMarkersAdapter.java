package com.beldario.cityguides.map_module;

import android.content.Context;

/**
 * List rows of the favourites map: the marker rows of MarkersAdapter; the screen decides what a
 * tap does.
 */
public abstract class FavoritesMarkersAdapter extends MarkersAdapter {
    private static final String TAG = "FavoritesMarkersAdapter";

    public FavoritesMarkersAdapter(Context context, MarkersSorted[] sortedMarkers, CircleView circleView,
                                   CircleSmallView circleSmallView, String userId, String lang, String appId) {
        super(context, sortedMarkers, circleView, circleSmallView, userId, lang, appId);
    }
}
