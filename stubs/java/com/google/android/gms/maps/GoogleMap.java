// Stand-in for the Google Play services maps client (com.google.android.gms.maps.GoogleMap).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. It keeps the markers, polylines, polygons and camera that the code gives
 * it, draws them on a plain background, answers from them (projection, my location) and calls the
 * code's listeners: camera changes, taps on markers, the map and info windows, long presses and
 * location fixes. Listeners are called on the main thread after the change, as the maps client
 * does.
 */
public class GoogleMap implements MapHost {
    private static final String TAG = "GoogleMap";

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM);
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationListener locationListener;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this);
        polygons.add(polygon);
        redraw();
        return polygon;
    }

    /** Removes every marker, polyline and polygon, and closes the info window. */
    public void clear() {
        closeInfoWindow();
        markers.clear();
        polylines.clear();
        polygons.clear();
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, width(), height(), density()));
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Turns the my-location layer on or off. On, it needs a location permission (else a
     * SecurityException, as in the maps client) and follows the GPS and network providers of
     * android.location.LocationManager, starting from their newest last known fix.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        Context context = view.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            myLocationEnabled = false;
            myLocation = null;
            if (manager != null && locationListener != null) manager.removeUpdates(locationListener);
            updateControls();
            redraw();
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = true;
        updateControls();
        if (manager == null) return;
        if (locationListener == null) locationListener = new MyLocationListener();
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) continue;
            manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) newest = last;
        }
        if (newest != null) locationListener.onLocationChanged(newest);
    }

    /** The last fix of the my-location layer, null while it is off or has no fix. */
    @Deprecated
    public Location getMyLocation() {
        return myLocation;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    @Deprecated
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    @Override
    public void removeOverlay(Object overlay) {
        if (overlay == infoWindowMarker) closeInfoWindow();
        markers.remove(overlay);
        polylines.remove(overlay);
        polygons.remove(overlay);
        redraw();
    }

    /**
     * Opens the marker's info window: the adapter's window, else the adapter's contents in a
     * frame, else the marker's title and snippet (nothing without a title). Tapping the window
     * calls the info window click listener. One window is kept: a window that the adapter opened
     * again for the same marker while making this one is dropped.
     */
    @Override
    public void showInfoWindow(final Marker marker) {
        if (!markers.contains(marker)) return;
        closeInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() == null) return;
            window = view.frameInfoContents(contents, marker);
        }
        // The adapter's view is added as a live view, unlike the maps client, which draws the info
        // window as an image. Setting this click listener replaces any click listener the adapter
        // put on the returned view.
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindowMarker = marker;
        infoWindow = window;
        view.addInfoWindow(window);
        redraw();
    }

    @Override
    public void redraw() {
        if (infoWindow != null) {
            Point point = getProjection().toScreenLocation(infoWindowMarker.getPosition());
            view.placeInfoWindow(infoWindow, point.x, point.y - markerHeight(infoWindowMarker));
        }
        view.invalidate();
    }

    void updateControls() {
        view.showControls(uiSettings.zoomControlsEnabled, myLocationEnabled && uiSettings.myLocationButtonEnabled);
    }

    void zoomBy(float amount) {
        animateCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom + amount));
    }

    void onMyLocationButtonClick() {
        boolean consumed = onMyLocationButtonClickListener != null
                && onMyLocationButtonClickListener.onMyLocationButtonClick();
        if (!consumed && myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), camera.zoom));
        }
    }

    /**
     * A tap on a marker calls the marker click listener; unless it returns true, the camera moves
     * to the marker and its info window opens. A tap elsewhere closes the info window and calls
     * the map click listener.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            int halfWidth = markerWidth(marker) / 2;
            if (x >= point.x - halfWidth && x <= point.x + halfWidth
                    && y >= point.y - markerHeight(marker) && y <= point.y) {
                Log.d(TAG, "marker tapped");
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                    showInfoWindow(marker);
                }
                return;
            }
        }
        closeInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void onLongPress(float x, float y) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    /** Drags the map by the finger's movement, unless scroll gestures are off. */
    void onScroll(float distanceX, float distanceY) {
        if (!uiSettings.scrollGesturesEnabled) return;
        LatLng target = getProjection().fromScreenLocation(
                new Point((int) (width() / 2f + distanceX), (int) (height() / 2f + distanceY)));
        setCamera(new CameraPosition(target, camera.zoom));
    }

    /** Draws the polygons, polylines, markers and my location over the background. */
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        float density = density();
        for (Polygon polygon : polygons) {
            Path path = path(projection, polygon.getPoints());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            // The outline is always black and 2 dp wide, whatever the polygon's options set,
            // unlike the maps client, which draws each polygon's own stroke colour and width.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.BLACK);
            canvas.drawPath(path, paint);
        }
        // Every polyline is drawn black and 4 dp wide, whatever its options set, unlike the maps
        // client, which uses each polyline's own colour and width.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.BLACK);
        for (Polyline polyline : polylines) canvas.drawPath(path(projection, polyline.getPoints()), paint);
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Drawable icon = icon(marker);
            if (icon != null) {
                int halfWidth = markerWidth(marker) / 2;
                icon.setBounds(point.x - halfWidth, point.y - markerHeight(marker), point.x + halfWidth, point.y);
                icon.draw(canvas);
            } else {
                // A marker without a resource icon is drawn as a red circle in a 24 by 40 dp box,
                // not as the maps client's default pin.
                paint.setColor(Color.RED);
                canvas.drawCircle(point.x, point.y - markerHeight(marker) / 2f, markerWidth(marker) / 2f, paint);
            }
        }
        if (myLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(Color.BLUE);
            canvas.drawCircle(point.x, point.y, 6 * density, paint);
        }
    }

    /** Stops following the location providers (MapView.onDestroy). */
    void release() {
        if (myLocationEnabled) setMyLocationEnabled(false);
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        redraw();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            }
        });
    }

    private void closeInfoWindow() {
        if (infoWindow == null) return;
        final Marker marker = infoWindowMarker;
        view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
        if (onInfoWindowCloseListener != null) onInfoWindowCloseListener.onInfoWindowClose(marker);
    }

    private Path path(Projection projection, List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point point = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(point.x, point.y);
            else path.lineTo(point.x, point.y);
        }
        return path;
    }

    private Drawable icon(Marker marker) {
        if (marker.getIcon() == null || marker.getIcon().getResourceId() == 0) return null;
        return view.getResources().getDrawable(marker.getIcon().getResourceId(), view.getContext().getTheme());
    }

    private int markerWidth(Marker marker) {
        Drawable icon = icon(marker);
        return icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (24 * density());
    }

    private int markerHeight(Marker marker) {
        Drawable icon = icon(marker);
        return icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (40 * density());
    }

    /**
     * Before layout, the view has no size, so the display's size is used instead. A
     * newLatLngBounds update applied then is therefore computed against the whole screen, unlike
     * the maps client, which throws IllegalStateException until the map has been laid out.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Feeds the fixes of the location providers to the my-location layer. */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (!myLocationEnabled) return;
            myLocation = location;
            redraw();
            if (onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
