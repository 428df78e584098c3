/*
 * Shows the host activity's hotels as pins on a map and lets the user draw a freehand area that
 * filters the hotel list. Map readiness, resume and debounced camera moves all go through
 * refreshAllMarkers: it clears the map, redraws any stored area and starts a background task that
 * keeps only hotels in the visible region, then adds their pins and records each marker's hotel in
 * itemsMap. Drawing is driven by the options menu. Drags forwarded by MapWrapperLayout build up
 * latLngs as a polyline, a one-second pause turns it into a filled polygon, and applying the
 * filter passes the hotels inside it to onDbListener.setFilteredData. The host context must
 * implement both listener interfaces or onAttach throws.
 */
package com.evrotro.hotels.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.MapWrapperLayout;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.evrotro.hotels.R;
import com.evrotro.hotels.activities.DbActivity;
import com.evrotro.hotels.activities.FragmentHelperActivity;
import com.evrotro.hotels.adapters.HotelInfoWindowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Forwards lifecycle calls to the embedded MapView and gets the GoogleMap asynchronously in
 * onMapReady; until then map is null and most methods return early. The marker drag callbacks are
 * empty.
 */
public class HotelMap extends Fragment implements
        GoogleMap.OnMarkerDragListener,
        OnMapReadyCallback,
        GoogleMap.OnInfoWindowCloseListener
{
    /**
     * Cap on pins per refresh; the size check runs before each add, so a result list can reach
     * LIMIT_GOOGLE + 1 entries.
     */
    private static final int LIMIT_GOOGLE = 100;
    final String LOG_TAG = "MyMapFragment";
    protected View fragmentView;
    Location currentLocation;
    FragmentHelperActivity.OnActionListener onActionListener;
    DbActivity.OnDbListener onDbListener;
    /**
     * Marker-to-hotel lookup filled in onPostExecute and cleared together with the map in
     * refreshAllMarkers; the same map object is handed to the info window adapter in mapTuning.
     */
    HashMap<Marker, Hotel> itemsMap = new HashMap<>();
    /**
     * Drawn path in drag order. It survives the end of drawing so refreshAllMarkers can redraw the
     * polygon after map.clear(); only clearDrawing empties it.
     */
    ArrayList<LatLng> latLngs = new ArrayList<>();
    Projection projection;
    SupportMapFragment supportMapFragment;
    Menu menu;
    MyPreferencesManager myPreferencesManager;
    GoogleMap map;
    MapView mapView;
    HotelInfoWindowAdapter hotelInfoWindowAdapter;
    Polyline currentPolyline;
    Polygon currentPolygon;
    /**
     * Set true when a one-second check starts and false by every drag, so at the check's end it
     * tells whether any drag arrived in between.
     */
    private boolean isTouchStopped = true;
    /**
     * Keeps at most one delayed check pending at a time.
     */
    private boolean isTouchCheckingInProgress = false;
    protected boolean isDrawMode = false;
    /**
     * True from marker click until its info window closes; camera changes skip refreshing
     * meanwhile, so map.clear() does not remove the marker whose window is showing.
     */
    private boolean isInfoWindowOpen = false;
    double lastArea = 0;
    String currency = "";
    /**
     * Gate for the camera-change debounce: closed when a refresh is scheduled, reopened at the end
     * of addMarkersToMap.
     */
    boolean waiter = true;
    boolean waiter2 = true;
    private MapWrapperLayout mMapWrapperLayout;
    /**
     * Incremented by each addMarkersToMap call. If refresh 1 is still running when refresh 2
     * starts, task 1 sees 1 != 2 in onPostExecute and drops its result.
     */
    private int markerTaskGeneration = 0;
    @Override
    public void onAttach(Context context) {
        // Both casts must succeed; a host missing either interface fails here with a
        // ClassCastException naming the context.
        super.onAttach(context);
        try {
            onActionListener = (FragmentHelperActivity.OnActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onActionListener");
        }
        try {
            onDbListener = (DbActivity.OnDbListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onDbListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (mMapWrapperLayout != null) {
            ViewGroup parent = (ViewGroup) mMapWrapperLayout.getParent();
            if (parent != null) {
                parent.removeView(mMapWrapperLayout);
            }
        }
        // An inflation failure is swallowed and fragmentView keeps its earlier value.
        try {
            fragmentView = inflater.inflate(R.layout.hotel_map_fragment, container, false);
        } catch (InflateException e) {
        }
        // The wrapper sees touch events before the map and reports drags to the listener set
        // below.
        mMapWrapperLayout = new MapWrapperLayout(getActivity());
        mMapWrapperLayout.addView(fragmentView);
        setOnDragListener(new MapWrapperLayout.OnDragListener() {
            @Override
            public void onDrag(MotionEvent motionEvent) {
                // Drags are ignored outside draw mode. Each drag keeps the pause check alive and
                // marks the touch as still moving.
                if (isDrawMode) {
                    checkIsTouchStopped();
                    isTouchStopped = false;
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // Screen coordinates are rounded to whole pixels for Point.
                    int screenX = Integer.parseInt(String.valueOf(Math.round(x)));
                    int screenY = Integer.parseInt(String.valueOf(Math.round(y)));
                    projection = map.getProjection();
                    Point x1 = new Point(screenX, screenY);
                    LatLng nowPoint = map.getProjection().fromScreenLocation(x1);
                    double lat = nowPoint.latitude;
                    double lng = nowPoint.longitude;
                    // A drag that comes back near its own earlier path ends drawing.
                    // applyDrawFilter then filters with the existing polygon, which exists only if
                    // a pause already produced one; otherwise applyFilter does nothing.
                    boolean isCross = checkIsLocationCrossPath(100, nowPoint);
                    if (isCross) {
                        if (currentPolyline != null) currentPolyline.remove();
                        applyDrawFilter();
                    } else {
                        // The whole path is redrawn as one new polyline, and the previous one is
                        // removed first, so only one line is ever shown.
                        latLngs.add(new LatLng(lat, lng));
                        PolylineOptions path = new PolylineOptions()
                                .add(latLngs.toArray(new LatLng[latLngs.size()]));
                        if (currentPolyline != null) currentPolyline.remove();
                        currentPolyline = map.addPolyline(path);
                    }
                }
            }
        });
        // Keeps the fragment's fields across activity recreation, which is why an old wrapper can
        // still be attached above.
        setRetainInstance(true);
        return mMapWrapperLayout;
    }

    /**
     * Compares the new point, in screen pixels, with every recorded point except the last 10 and
     * reports a crossing within 30 px. Skipping the newest points stops the path from matching its
     * own tail. Example: with 15 points, indices 0 to 4 are checked; a new point at (100,100)
     * against a stored (110,120) gives sqrt(100+400) ≈ 22.4, so it counts as a crossing.
     */
    private boolean checkIsLocationCrossPath(int accuracy, LatLng nowPoint) {
        if (latLngs != null && latLngs.size() > 10) {
            for (int i = 0; i < latLngs.size() - 10; i++) {
                LatLng p = latLngs.get(i);
                Point point1 = map.getProjection().toScreenLocation(p);
                Point point2 = map.getProjection().toScreenLocation(nowPoint);
                double distance = Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
                if (distance < 30.0) {
                    Log.d(LOG_TAG, "distance = " + distance);
                    Log.d(LOG_TAG, "latLngs.size() = " + latLngs.size());
                    return true;
                }
            }
        }
        return false;
    }

    private void checkIsTouchStopped() {
        // Starts a new one-second check only when none is pending.
        if (!isTouchCheckingInProgress) checkTouch();
    }

    // Draws the polygon once no drag event has arrived for a second
    private void checkTouch() {
        isTouchCheckingInProgress = true;
        // Reset here; any drag during the next second sets it back to false.
        isTouchStopped = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside runOnUiThread, so the delayed check runs on the
                // main thread, where the map is touched.
                Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        isTouchCheckingInProgress = false;
                        // Example: drags at 0 s and 0.5 s. At 1 s the flag is false, so a new
                        // check starts; with no drag by 2 s, the polygon is drawn at 2 s.
                        if (isTouchStopped) {
                            draw();
                        } else {
                            checkIsTouchStopped();
                        }
                    }
                };
                handler.postDelayed(r, 1000);
            }
        });

    }

    /**
     * Replaces the preview polyline with a polygon over all points, filled green at alpha 120 of
     * 255. The path stays in latLngs, so drawing can go on and a later pause redraws it.
     */
    private void draw() {
        PolygonOptions polygon = new PolygonOptions()
                .add(latLngs.toArray(new LatLng[latLngs.size()]));
        if (currentPolygon != null) currentPolygon.remove();
        if (currentPolyline != null) currentPolyline.remove();
        currentPolygon = map.addPolygon(polygon);
        currentPolygon.setFillColor(Color.argb(120, 0, 0xff, 0));
        Log.d(LOG_TAG, "isClosedPolygon = " + isClosedPolygon(currentPolygon.getPoints()));
    }

    private boolean isClosedPolygon(List<LatLng> ll) {
        // Needs at least one point; an empty list throws an IndexOutOfBoundsException at get(0).
        return ll.get(0).equals(ll.get(ll.size() - 1));
    }

    /**
     * Ray casting with latitude as y and longitude as x: counts the edges between consecutive
     * vertices that a ray going east from the tap crosses.
     */
    private boolean isPointInPolygon(LatLng tap, List<LatLng> vertices) {
        int intersectCount = 0;
        for (int j = 0; j < vertices.size() - 1; j++) {
            if (rayCastIntersect(tap, vertices.get(j), vertices.get(j + 1))) {
                intersectCount++;
            }
        }
        // An odd count of crossings means inside.
        return ((intersectCount % 2) == 1); // odd = inside, even = outside;
    }

    private boolean rayCastIntersect(LatLng tap, LatLng vertA, LatLng vertB) {
        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = tap.latitude;
        double pX = tap.longitude;
        // Edges wholly above, wholly below or wholly west of the tap cannot meet an eastward ray.
        if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX)) {
            return false; // a and b can't both be above or below pt.y, and a or b must be east of pt.x
        }
        // Solves the edge's line for the longitude at the tap's latitude. Example: edge (lat 0,
        // lng 0) to (lat 10, lng 10) and tap (lat 5, lng 2) give m = 1, bee = 0 and x = 5 > 2, so
        // it counts.
        double m = (aY - bY) / (aX - bX); // Rise over run
        double bee = (-aX) * m + aY; // y = mx + b
        double x = (pY - bee) / m;
        return x > pX;
    }

    public void setOnDragListener(MapWrapperLayout.OnDragListener onDragListener) {
        // Valid only after onCreateView has created mMapWrapperLayout.
        mMapWrapperLayout.setOnDragListener(onDragListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated");
        // Holds the stored default center that setDefaultCenter reads.
        myPreferencesManager = new MyPreferencesManager(getActivity());
        try {
            // Gets the MapView from the XML layout and creates it
            View v = fragmentView.findViewById(R.id.map_fragment_mymap);
            if (v != null) {
                mapView = (MapView) v;
                mapView.onCreate(savedInstanceState);
                // The map arrives later in onMapReady.
                mapView.getMapAsync(this);
            }
        }catch (NullPointerException e){
            return;
        }

    }
    /**
     * Wires the map's UI settings and listeners; called once from onMapReady after map is set.
     */
    private void mapTuning(){
        if (map != null) {
            MapsInitializer.initialize(getActivity());
            // The adapter gets itemsMap so it can find the hotel behind a marker.
            hotelInfoWindowAdapter = new HotelInfoWindowAdapter(getActivity(), itemsMap);
            map.setOnInfoWindowCloseListener(this);
            map.setInfoWindowAdapter(hotelInfoWindowAdapter);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (map.getMyLocation() == null) {
                        Toast.makeText(getActivity(), getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                }
            });

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    currentLocation = location;
                }
            });

            // Debounce: the first change schedules one refresh 500 ms later and closes the gate,
            // so a pan that fires many changes reloads pins once.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if(waiter && !isInfoWindowOpen) {
                        waiter = false;
                        Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                refreshAllMarkers();
                            }
                        };
                        handler.postDelayed(r, 500);
                    }
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Log.d(LOG_TAG, "Click on marker");
                    // Returning false keeps the map's default click handling, which centres the
                    // marker and opens its info window.
                    isInfoWindowOpen = true;
                    HotelInfoWindowAdapter.isPicassoWorked = false;
                    return false;
                }
            });
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Looks up the clicked marker's hotel and hands it to the host.
                    Hotel hotel = itemsMap.get(marker);
                    onActionListener.onHotelClick(hotel, true);

                }
            });
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });
        }
    }
    /**
     * Starts a new drawing. Scrolling is disabled so drags draw instead of panning, and the menu
     * shows only the apply item, hotel_map_1.
     */
    protected void activateDrawMode() {
        isDrawMode = true;
        clearDrawing();
        if (map != null) map.getUiSettings().setScrollGesturesEnabled(false);
        if (menu != null){
            menu.findItem(R.id.hotel_map_0).setVisible(false);
            menu.findItem(R.id.hotel_map_2).setVisible(false);
            menu.findItem(R.id.hotel_map_1).setVisible(true);
        }
    }

    /**
     * Ends drawing and leaves only the reset item, hotel_map_2. The path is kept, so the polygon
     * survives refreshes.
     */
    protected void applyDrawFilter() {
        isDrawMode = false;
        if (map != null) map.getUiSettings().setScrollGesturesEnabled(true);
        if (menu != null){
            menu.findItem(R.id.hotel_map_0).setVisible(false);
            menu.findItem(R.id.hotel_map_1).setVisible(false);
            menu.findItem(R.id.hotel_map_2).setVisible(true);
        }
        applyFilter();
    }

    private void resetFilter() {
        // An empty list goes to the host, with the static flag cleared.
        FilterFragment.isFilterApplied = false;
        onDbListener.setFilteredData(new ArrayList<Hotel>());
    }

    /**
     * Removes the drawn shapes from the map and forgets the path.
     */
    private void clearDrawing() {
        latLngs.clear();
        if (currentPolyline != null) currentPolyline.remove();
        if (currentPolygon != null) currentPolygon.remove();
        currentPolyline = null;
        currentPolygon = null;
    }

    /**
     * Returns to the initial state: only the draw item is visible, the drawing is gone and the
     * filter is reset.
     */
    protected void resetDrawFilter() {
        isDrawMode = false;
        if (map != null) map.getUiSettings().setScrollGesturesEnabled(true);
        if (menu != null){
            menu.findItem(R.id.hotel_map_0).setVisible(true);
            menu.findItem(R.id.hotel_map_1).setVisible(false);
            menu.findItem(R.id.hotel_map_2).setVisible(false);
        }
        clearDrawing();
        resetFilter();
    }


    /**
     * Does nothing until the map has reported a location update; zooms to level 12 otherwise.
     */
    public void findMyLocation() {
        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            LatLng latLng = new LatLng(latitude, longitude);

            setMapFocus(latLng, 12);
        }
    }

    /**
     * Jumps the camera without animation; ignored before the map is ready.
     */
    public void setMapFocus(LatLng latLng, int zoom) {
        if (map != null) {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            map.moveCamera(center);
        }
    }

    public void addMarkersToMap() {
        if(map == null) return;
        final int generation = ++markerTaskGeneration;
        AsyncTask<Void, Void, ArrayList<Hotel>> task = new AsyncTask<Void, Void, ArrayList<Hotel>>() {
            // The visible bounds are read when the task is created, before it runs, so the worker
            // thread never reads the map.
            LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;

            @Override
            protected ArrayList<Hotel> doInBackground(Void... params) {
                // The host's full list is filtered in the background.
                return getMarkersInBoundsForHotels(onDbListener.getData(), latLngBounds);
            }

            @Override
            protected void onPostExecute(ArrayList<Hotel> hotels) {
                // Result of a superseded refresh; a newer task will add the pins.
                if (generation != markerTaskGeneration) return;


                for (int i = 0; i < hotels.size(); i++) {
                    final Hotel hotel = hotels.get(i);
                    final double lat = hotel.getLatitude();
                    final double log = hotel.getLongitude();

                    // Every pin uses the same icon.
                    final BitmapDescriptor icon = getItemIcon();
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(lat, log));
                    markerOptions.icon(icon);
                    Marker marker = map.addMarker(markerOptions);
                    itemsMap.put(marker, hotel);

                }
            }
        };
        // API 11 and up run the task on the parallel pool instead of the default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute();
        }
        // Reopens the camera debounce as soon as the task starts, not when its pins are added.
        waiter = true;
    }

    /**
     * Keeps the hotels whose coordinates fall inside the current polygon; without a polygon the
     * current filter stays as it is.
     */
    private void applyFilter() {
        if (currentPolygon == null) return;
        ArrayList<Hotel> hotels = onDbListener.getData();
        ArrayList<Hotel> newData = new ArrayList<>();
        for (int i = 0; i < hotels.size(); i++) {
            Hotel m = hotels.get(i);
            if (isPointInPolygon(new LatLng(m.getLatitude(), m.getLongitude()), currentPolygon.getPoints())) {
                newData.add(m);
            }
        }
        // As FilterFragment does, so that the screens show the filtered list.
        FilterFragment.isFilterApplied = true;
        onDbListener.setFilteredData(newData);
    }

    public void refreshAllMarkers() {
        if (map != null) {
            // clear() removes every marker, polyline and polygon, so the polygon is rebuilt from
            // latLngs before pins are added again.
            map.clear();
            itemsMap.clear();
            if(latLngs != null && latLngs.size() > 0) {
                PolygonOptions polygon = new PolygonOptions()
                        .add(latLngs.toArray(new LatLng[latLngs.size()]));
                currentPolygon = map.addPolygon(polygon);
                currentPolygon.setFillColor(Color.argb(120, 0, 0xff, 0));
            }
        }
        addMarkersToMap();
    }


    @Override
    public void onResume() {
        try {
            // mapView is null when no map view was found; that NullPointerException is swallowed.
            mapView.onResume();
        } catch (NullPointerException e) {
        }
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // Pins are reloaded here because onPause cleared the map.
        refreshAllMarkers();
        addMyLocation();

    }

    /**
     * Turns on the my-location layer only when fine or coarse location permission is granted;
     * otherwise it returns without asking.
     */
    private void addMyLocation() {
        if(map == null) return;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        if(map != null) {
            // Clears all pins and shapes; onResume rebuilds them.
            map.clear();
            Log.d(LOG_TAG, "map.setMyLocationEnabled(false)");
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            map.setMyLocationEnabled(false);
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            // Nulled so that onDestroy does not destroy the same view again.
            mapView.onDestroy();
            mapView = null;
        }
        if (supportMapFragment != null && getFragmentManager() != null && getFragmentManager().beginTransaction() != null)
            try {
                // Removes supportMapFragment when one is set, ignoring any failure of the
                // transaction.
                getFragmentManager().beginTransaction().remove(supportMapFragment).commit();
                supportMapFragment = null;
            } catch (Exception e) {
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String workaroundKey = "WORKAROUND_FOR_BUG_19917_KEY";
        String workaroundValue = "WORKAROUND_FOR_BUG_19917_VALUE";
        // Writes a fixed key and value before the superclass saves, so outState is never empty.
        outState.putString(workaroundKey, workaroundValue);
        super.onSaveInstanceState(outState);
    }

    private BitmapDescriptor getItemIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.normal_pin);
    }


    public void chooseMapCenter() {
        setDefaultCenter();
    }

    /**
     * Reads the stored center as strings; an empty string becomes 0.0. Example: "48.5" and "" give
     * (48.5, 0.0) at zoom 8. A non-numeric value makes Double.valueOf throw a
     * NumberFormatException.
     */
    private void setDefaultCenter() {
        String centerLatitudeString = myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);
        double latitude = 0.0;
        if (!centerLatitudeString.equals("")) {
            latitude = Double.valueOf(centerLatitudeString);
        }
        String centerLongitudeString = myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);
        double longitude = 0.0;
        if (!centerLongitudeString.equals("")) {
            longitude = Double.valueOf(centerLongitudeString);
        }
        if(map != null){
            Log.d(LOG_TAG, "set camera position");
            setMapFocus(new LatLng(latitude, longitude), 8);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onDestroy() {
        // Skipped when onDestroyView already destroyed and cleared the view.
        if (mapView != null){
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }





    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(LOG_TAG, "Map ready");
        // Order matters: listeners go on before the first refresh. That refresh's bounds are read
        // before chooseMapCenter moves the camera, and the move fires the camera-change listener,
        // whose delayed refresh loads pins for the new region.
        map = googleMap;
        mapTuning();
        refreshAllMarkers();
        chooseMapCenter();
        addMyLocation();
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        Log.d(LOG_TAG, "onInfoWindowClose");
        // Lets camera changes trigger refreshes again.
        isInfoWindowOpen = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the menu only while the fragment is visible, with hotel_map_0 shown.
        if(!isHidden()) {
            menu.clear();
            inflater.inflate(R.menu.hotel_map, menu);
            this.menu = menu;
        }
    }

    public void setCurrency(String currencyStr) {
        // Kept here and forwarded to the adapter once mapTuning has created it.
        this.currency = currencyStr;
        if(hotelInfoWindowAdapter != null) hotelInfoWindowAdapter.setCurrency(currencyStr);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.hotel_map_0) {
            activateDrawMode();
            return true;
        }

        if (item.getItemId() == R.id.hotel_map_1) {
            applyDrawFilter();
            return true;
        }

        if (item.getItemId() == R.id.hotel_map_2) {
            resetDrawFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ArrayList<Hotel> getMarkersInBoundsForHotels(ArrayList<Hotel> hotelsList, LatLngBounds latLngBounds) {
        // Works on a copy of the list. Null hotels are skipped, and null bounds give an empty
        // result.
        ArrayList<Hotel> hotels = new ArrayList<>(hotelsList);
        ArrayList<Hotel> newData = new ArrayList<>();
        for (int i = 0; i < hotels.size(); i++) {
            Hotel hotel = hotels.get(i);
            if (hotel != null) {
                double lat = hotel.getLatitude();
                double log = hotel.getLongitude();
                if (latLngBounds != null && latLngBounds.contains(new LatLng(lat, log))) {
                    if (newData.size() <= LIMIT_GOOGLE) {
                        newData.add(hotel);
                    }
                }
            }
        }
        Log.d(LOG_TAG, "newData.size() = " + newData.size());
        return newData;
    }



    public void goToMarkerTest(Hotel hotel){
        double lat = hotel.getLatitude();
        double log = hotel.getLongitude();
        // Centres on the hotel at street-level zoom 16.
        setMapFocus(new LatLng(lat, log), 16);
    }
    /**
     * Fits the camera to the current pins with no padding. Without pins it does nothing, since
     * building empty bounds would throw.
     */
    public void showAllMarkersOnMap() {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Map.Entry entry : itemsMap.entrySet()) {
            Marker marker = (Marker) entry.getKey();
            builder.include(marker.getPosition());
        }
        if(itemsMap.size() > 0) {
            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            if (map != null) map.moveCamera(update);
        }

    }

}
