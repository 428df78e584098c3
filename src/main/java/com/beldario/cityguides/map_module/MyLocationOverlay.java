/*
 * Map layer that draws the device position as a bitmap marker over an accuracy circle, fed by
 * Android's location providers. enableMyLocation requests fine location permission if needed, then
 * registers this layer for updates on each enabled GPS or network provider;
 * onRequestPermissionsResult finishes that step once permission arrives. Each fix moves the marker
 * and circle, sizes the circle from the fix accuracy, may recenter the map, and requests a redraw.
 * Drawing is skipped while location is disabled, and most methods synchronize on the layer because
 * location callbacks and drawing share its state.
 */
package com.beldario.cityguides.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidSupportUtil;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;

/**
 * The layer itself is both the LocationListener given to the platform and the permission-result
 * callback, so the host activity must forward permission results to it.
 */
public class MyLocationOverlay extends Layer implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;

    private static Paint getDefaultCircleFill() {
        // Translucent blue fill with alpha 48 of 255.
        return getPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0, Style.FILL);
    }

    private static Paint getDefaultCircleStroke() {
        // Blue outline with alpha 160 and a stroke width of 2.
        return getPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2, Style.STROKE);
    }

    private static Paint getPaint(int color, int strokeWidth, Style style) {
        Paint paint = GRAPHIC_FACTORY.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * Keeps only latitude and longitude; altitude and accuracy are dropped.
     */
    public static LatLong locationToLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    private final Activity activity;
    /**
     * When set, the next fix recenters the map once and clears the flag.
     */
    private boolean centerAtNextFix;
    private final Circle circle;
    private Location lastLocation;
    private final LocationManager locationManager;
    private final Marker marker;
    private final MapViewPosition mapViewPosition;
    private boolean myLocationEnabled;
    private boolean snapToLocationEnabled;

    /**
     * Request code matched in onRequestPermissionsResult to recognise this layer's permission
     * request.
     */
    private final byte PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 10;

    /**
     * defaults to 0 meters
     */
    private float minDistance = 0;

    /**
     * defaults to 0 milliseconds
     */
    private long minTime = 0;

    public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap) {
        this(activity, mapViewPosition, bitmap, getDefaultCircleFill(), getDefaultCircleStroke());
    }

    public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap, Paint circleFill, Paint circleStroke) {
        this.activity = activity;
        this.mapViewPosition = mapViewPosition;
        this.locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
        // Created without a position; onLocationChanged sets it on every fix.
        this.marker = new Marker(null, bitmap, 0, 0);
        this.circle = new Circle(null, 0, circleFill, circleStroke);
    }

    /**
     * Acts only while enabled. The flag is cleared first, so drawing stops even if removing the
     * listener throws. removeUpdates runs only when at least one location permission is granted,
     * and runtime exceptions from it are ignored.
     */
    public synchronized void disableMyLocation() {
        if (this.myLocationEnabled) {
            this.myLocationEnabled = false;
            try {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    this.locationManager.removeUpdates(this);
                }
            } catch (RuntimeException e) {
                // ignored
            }
        }
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (!this.myLocationEnabled) {
            return;
        }
        // The circle is drawn first so the marker sits on top; an IllegalArgumentException from
        // the marker is logged and drawing continues.
        this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        try {
            this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        } catch (IllegalArgumentException e) {
            Log.e("MapsForge", e.getMessage());
        }
    }

    public synchronized void enableMyLocation(boolean centerAtFirstFix) {
        enableBestAvailableProvider();
        // Set after provider selection starts; when permission still has to be requested, the
        // providers register later in onRequestPermissionsResult, but this flag is already in
        // place for the first fix.
        this.centerAtNextFix = centerAtFirstFix;
    }

    public synchronized Location getLastLocation() {
        return this.lastLocation;
    }

    public synchronized boolean isCenterAtNextFix() {
        return this.centerAtNextFix;
    }

    public synchronized boolean isMyLocationEnabled() {
        return this.myLocationEnabled;
    }

    public synchronized boolean isSnapToLocationEnabled() {
        return this.snapToLocationEnabled;
    }

    @Override
    public void onDestroy() {
        // Only the marker is destroyed here.
        this.marker.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            this.lastLocation = location;
            LatLong latLong = locationToLatLong(location);
            this.marker.setLatLong(latLong);
            this.circle.setLatLong(latLong);
            // An accuracy of 0 means the fix has none, so a fixed radius of 40 is used; otherwise
            // the accuracy in metres is the radius, e.g. 25.0 gives a 25 m circle.
            if (location.getAccuracy() != 0) {
                this.circle.setRadius(location.getAccuracy());
            } else this.circle.setRadius(40);
            // Snap mode recenters on every fix; centerAtNextFix does it only once.
            if (this.centerAtNextFix || this.snapToLocationEnabled) {
                this.centerAtNextFix = false;
                this.mapViewPosition.setCenter(latLong);
            }
            // The redraw picks up the new marker and circle positions.
            requestRedraw();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any change in provider availability re-runs provider selection from scratch.
        enableBestAvailableProvider();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Same re-selection as when a provider is disabled, so a newly enabled GPS or network
        // provider gets registered.
        enableBestAvailableProvider();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing
    }

    public void setMinDistance(float minDistance) {
        // Read only when updates are requested, so a new value applies at the next enable or
        // provider change.
        this.minDistance = minDistance;
    }

    public void setMinTime(long minTime) {
        // Like minDistance, a new value takes effect only at the next registration.
        this.minTime = minTime;
    }

    public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    private synchronized void enableBestAvailableProvider() {
        // If no runtime request is needed the providers register at once; otherwise a fine
        // location request is sent and registration waits for onRequestPermissionsResult.
        if (!AndroidSupportUtil.runtimePermissionRequiredForAccessFineLocation(this.activity)) {
            enableBestAvailableProviderPermissionGranted();

            return;
        }

        ActivityCompat.requestPermissions(
                this.activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    private void enableBestAvailableProviderPermissionGranted() {
        // Unregisters any earlier listener first so the layer is never registered twice, and
        // resets myLocationEnabled.
        disableMyLocation();
        // The circle and marker take this layer's display model so they draw with the same
        // settings.
        this.circle.setDisplayModel(this.displayModel);
        this.marker.setDisplayModel(this.displayModel);
        boolean providerEnabled = false;
        // Only enabled GPS and network providers are used; passive and any others are skipped.
        // Each one found gets its own registration with minTime and minDistance.
        for (String provider : this.locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // With neither permission granted it returns early, leaving location disabled.
                    return;
                }
                this.locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, this);
                providerEnabled = true;
            }
        }
        // True only if at least one provider was registered.
        this.myLocationEnabled = providerEnabled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION == requestCode) {
            // Registration happens only when every requested permission was granted; a denial
            // leaves location disabled.
            if (AndroidSupportUtil.verifyPermissions(grantResults)) {
                enableBestAvailableProviderPermissionGranted();
            }
        }
    }
}
