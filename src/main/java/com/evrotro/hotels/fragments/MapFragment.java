/*
 * Shows a single place on a Google MapView. onCreateView reads latitude, longitude, name and
 * address from the arguments and moves the map content below a header area. Once the map is ready,
 * it drops a marker with an open info window and zooms to it. The fragment is itself an
 * AbsListView.OnScrollListener: list scroll events and clicks on the root go to an
 * OnMyScrollListener supplied through setOnMyScrollListener. The fragment's lifecycle calls are
 * passed to the MapView by hand.
 */
package com.evrotro.hotels.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrotro.hotels.R;
import com.evrotro.hotels.views.OnMyScrollListener;

public class MapFragment extends Fragment implements AbsListView.OnScrollListener {

    static final String TAG = "MapFragment";
    MapView mapView;
    double latitude;
    double longitude;
    String title = "";
    String address = "";
    OnMyScrollListener onMyScrollListener;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.room_map, container, false);
        // Missing coordinates default to 0, which places the marker at 0,0.
        latitude = getArguments().getDouble("latitude", 0);
        longitude = getArguments().getDouble("longitude", 0);
        title = getArguments().getString("name");
        address = getArguments().getString("address");
        FrameLayout roomMapBackground = (FrameLayout) view.findViewById(R.id.room_map_background);
        LinearLayout roomMapContainer = (LinearLayout) view.findViewById(R.id.room_map_container);
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
        // The header offset is R.dimen.dp200 plus 40dp, and at density 2.0 the 40dp part is 80 px.
        // The background and the container both get this top margin.
        int headerHeight = (int) getContext().getResources().getDimension(R.dimen.dp200) + paddingTop;
        FrameLayout.LayoutParams layoutParamsBG = (FrameLayout.LayoutParams) roomMapBackground.getLayoutParams();
        layoutParamsBG.setMargins(0, headerHeight, 0, 0);
        roomMapBackground.setLayoutParams(layoutParamsBG);
        FrameLayout.LayoutParams layoutParamsContainer = (FrameLayout.LayoutParams) roomMapContainer.getLayoutParams();
        layoutParamsContainer.setMargins(0, headerHeight, 0, 0);
        roomMapContainer.setLayoutParams(layoutParamsContainer);

        FrameLayout mapRoot = (FrameLayout) view.findViewById(R.id.room_map_root);
        mapRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on setOnMyScrollListener having been called before the first click.
                onMyScrollListener.onHeaderClick();
            }
        });

        mapView = (MapView) view.findViewById(R.id.room_map_google);
        // A MapView draws only after its lifecycle methods are forwarded, so onCreate gets the
        // saved state and onResume is called as soon as the view is found.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // Place a marker at the given location and zoom to it once the map is ready
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Turns off the map toolbar that Google Maps otherwise shows when a marker is
                // tapped.
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                LatLng latLng = new LatLng(latitude, longitude);
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title(title)
                        .snippet(address));
                // Opens the bubble with title and address without needing a tap.
                marker.showInfoWindow();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(latLng).zoom(12).build()));
            }
        });

        return view;
    }

    public void setOnMyScrollListener(OnMyScrollListener onMyScrollListener) {
        this.onMyScrollListener = onMyScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        if (onMyScrollListener != null) {
            // Forwards the scroll with 0 as the extra last argument.
            onMyScrollListener.onScroll(absListView, i, i1, i2, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // Destroyed and nulled here, so the null check in onDestroy skips a second destroy
            // once the view is gone.
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

}
