/*
 * Hosts a Google MapView, forwarding the fragment's lifecycle calls to it. When the map is ready
 * it sets a marker-tap listener, moves the camera to the centre and zoom computed by the activity
 * and draws the activity's data. The items map ties each drawn Marker to its row, so a tap can
 * find the row and open the activity's info window. showMarkers rebuilds the map markers and items
 * together from the activity's data; the activity calls it after each reload.
 */
package com.beldario.cityguides.map_module;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.cityguides.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

/**
 * The online-map tab of the map screens: the activity's markers on a Google map; a marker tap
 * opens the activity's info window.
 */
public class MyMapFragment extends Fragment implements OnMapReadyCallback {
    private static final String LOG_TAG = "MyMapFragment";
    private MapView mapView;
    private GoogleMap map;
    /**
     * Rebuilt together with the map's markers in showMarkers, so every key is a marker currently
     * on the map.
     */
    private final HashMap<Marker, HashMap<String, String>> items = new HashMap<>();
    private String selectedServerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_map_fragment, container, false);
        mapView = (MapView) view.findViewById(R.id.my_map_fragment_map);
        // MapView needs the host's lifecycle forwarded; onResume, onPause and onDestroyView below
        // complete that.
        mapView.onCreate(savedInstanceState);
        // getMapAsync delivers the map later through onMapReady on the main thread.
        mapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (getActivity() == null) {
            return; // the tab was left before the map got ready
        }
        map = googleMap;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                HashMap<String, String> item = items.get(marker);
                if (item != null) {
                    // The tapped row's id is kept until restoreMarker clears it.
                    selectedServerId = item.get("server_id");
                    ((SuperMapActivity) getActivity()).showInfoWindow(item, getView(), map);
                }
                // Returning false keeps the map's default tap behaviour as well: the camera moves
                // to the marker and its title window opens.
                return false;
            }
        });
        SuperMapActivity activity = (SuperMapActivity) getActivity();
        // Each calculateMapCenter call scans data again; the GeoPoint's altitude holds the zoom,
        // e.g. with no markers yet the preference centre at zoom 12.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                activity.calculateMapCenter().getLatitude(), activity.calculateMapCenter().getLongitude()),
                (float) activity.calculateMapCenter().getAltitude()));
        // If the markers have not loaded yet this draws nothing; the activity's later refresh
        // calls showMarkers again.
        showMarkers();
    }

    /** Puts the activity's current markers on the map. */
    public void showMarkers() {
        // The activity may call this before the map is ready; onMapReady draws the markers then.
        if (map == null || getActivity() == null) {
            return;
        }
        // Both are cleared together so no row stays bound to a removed marker.
        map.clear();
        items.clear();
        android.util.SparseArray<HashMap<String, String>> data = ((SuperMapActivity) getActivity()).data;
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.valueAt(i);
            // A row without usable coordinates is drawn at 0,0, since getLat and getLng return 0
            // for it.
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(MapHelper.getLat(item), MapHelper.getLng(item))).title(item.get("name")));
            items.put(marker, item);
        }
        Log.d(LOG_TAG, "markers: " + items.size());
    }

    /** Clears the selection when the info window closes (reason logged). */
    public void restoreMarker(String reason) {
        Log.d(LOG_TAG, "restoreMarker " + reason + " " + selectedServerId);
        // Only the selection is reset; the markers on the map are left as they are.
        selectedServerId = null;
    }

    public Location getLastLocation() {
        return ((SuperMapActivity) getActivity()).myLocationManager.getLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Pause and destroy reach the MapView before the fragment's own super call, the reverse of
        // onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }
}
