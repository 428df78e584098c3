// Stand-in for the Google Play services maps client (com.google.android.gms.maps.CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                // Only the target and zoom of the given position are used, unlike the maps client,
                // which also applies the position's tilt and bearing.
                return new CameraPosition(position.target, Projection.clampZoom(position.zoom));
            }
        };
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the map, less padding pixels
     * on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double size = Projection.TILE * density;
                double west = Projection.worldX(bounds.southwest.longitude, size);
                double east = Projection.worldX(bounds.northeast.longitude, size);
                if (east < west) east += size;
                double north = Projection.worldY(bounds.northeast.latitude, size);
                double south = Projection.worldY(bounds.southwest.latitude, size);
                double scale = Math.min((width - 2.0 * padding) / Math.max(east - west, 1e-9),
                        (height - 2.0 * padding) / Math.max(south - north, 1e-9));
                float zoom = (float) (Math.log(Math.max(scale, 1e-9)) / Math.log(2));
                LatLng center = Projection.toLatLng((west + east) / 2, (north + south) / 2, size);
                return new CameraPosition(center, Projection.clampZoom(zoom));
            }
        };
    }
}
