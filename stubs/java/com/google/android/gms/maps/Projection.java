// Stand-in for the Google Play services maps client (com.google.android.gms.maps.Projection).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between points on the map view (pixels) and places, in the Web Mercator projection
 * that the maps client uses: the world is 256 dp wide at zoom 0 and doubles with each zoom step.
 * It is a snapshot of the camera at the time GoogleMap.getProjection was called.
 */
public final class Projection {
    static final double TILE = 256;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final double centerX;
    private final double centerY;
    private final double size;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.size = TILE * density * Math.pow(2, camera.zoom);
        this.centerX = worldX(camera.target.longitude, size);
        this.centerY = worldY(camera.target.latitude, size);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng(centerX + point.x - width / 2.0, centerY + point.y - height / 2.0, size);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude, size) - centerX;
        if (dx > size / 2) dx -= size;
        if (dx < -size / 2) dx += size;
        double dy = worldY(location.latitude, size) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static double worldX(double longitude, double size) {
        return (longitude / 360.0 + 0.5) * size;
    }

    static double worldY(double latitude, double size) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static LatLng toLatLng(double x, double y, double size) {
        double longitude = (x / size - 0.5) * 360.0;
        double latitude = 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y / size - 0.5) * 2 * Math.PI)));
        return new LatLng(latitude, longitude);
    }
}
