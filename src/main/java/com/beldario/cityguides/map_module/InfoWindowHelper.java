package com.beldario.cityguides.map_module;

import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.beldario.cityguides.R;
import com.beldario.cityguides.fragments.InfoWindowFragment;
import com.beldario.cityguides.objects.Marker;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;

/**
 * The info window of the map screens: shows the tapped marker in an InfoWindowFragment over the
 * map and removes it again.
 */
public class InfoWindowHelper {
    private static final String TAG = "InfoWindowHelper";
    private final SuperMapActivity activity;
    private InfoWindowFragment fragment;
    private int type;

    public InfoWindowHelper(SuperMapActivity activity) {
        this.activity = activity;
    }

    /** The marker's type (the "type" column), kept for the next window. */
    public void setType(int type) {
        this.type = type;
    }

    public void showInfoWindow(HashMap<String, String> markerInfo, View view, GoogleMap map,
                               String appId, String userId) {
        Log.d(TAG, "showInfoWindow type " + type);
        hideInfoWindow();
        fragment = InfoWindowFragment.newInstance(activity.titleColorValue(), appId, userId);
        fragment.setMarker(new Marker(markerInfo));
        FragmentTransaction ft = activity.fm.beginTransaction();
        ft.add(R.id.map_frame_container, fragment);
        ft.commitAllowingStateLoss();
    }

    public void hideInfoWindow() {
        if (fragment != null && fragment.isAdded()) {
            activity.fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        fragment = null;
    }
}
