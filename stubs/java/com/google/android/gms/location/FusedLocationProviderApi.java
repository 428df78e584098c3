// Stand-in for the Google Play services location API (com.google.android.gms.location.FusedLocationProviderApi).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The fused location provider's last fix, handed on to android.location.LocationManager. Like the
 * real one it needs a connected client (else IllegalStateException). Updates and availability are
 * asked for only by the SDK's native engine (NativeLocationManager), which is a stand-in too: they
 * throw UnsupportedOperationException.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The newest last known fix of the GPS, network and passive providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        throw new UnsupportedOperationException("stand-in: no location availability");
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        throw new UnsupportedOperationException("stand-in: no location updates");
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        throw new UnsupportedOperationException("stand-in: no location updates");
    }
}
