// Stand-in for the Google Play services location API (com.google.android.gms.location.FusedLocationProviderApi).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The fused location provider, handed on to android.location.LocationManager: fixes come from the
 * GPS and network providers. Like the real one it needs a connected client (else
 * IllegalStateException) and a location permission (else the manager's SecurityException).
 */
public class FusedLocationProviderApi {
    private static final String TAG = "FusedLocationApi";
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> forwarders = new IdentityHashMap<>();

    FusedLocationProviderApi() {
    }

    /** The newest last known fix of the GPS, network and passive providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return newestLocation(manager(client));
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        LocationManager manager = manager(client);
        boolean available = false;
        for (String provider : PROVIDERS) available |= manager.isProviderEnabled(provider);
        return new LocationAvailability(available);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new Forwarder(listener);
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                        forwarder, Looper.getMainLooper());
            }
        }
        forwarders.put(listener, forwarder);
        Log.d(TAG, "requestLocationUpdates every " + request.interval + " ms");
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) manager(client).removeUpdates(forwarder);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    static Location newestLocation(LocationManager manager) {
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes the providers' fixes to a Play services listener. */
    private static class Forwarder implements android.location.LocationListener {
        private final LocationListener listener;

        Forwarder(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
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
}
