/*
 * Supplies a current location to a subclass, preferring the fused last location from Google Play
 * services and falling back to Android's own providers. The constructor builds and connects a
 * GoogleApiClient at once; when it connects, onConnected reads a location and hands it to
 * onLocationAvailable, which may receive null. startPeriodicUpdates and stopPeriodicUpdates
 * register and remove one shared listener on the network and GPS providers, and disconnectClient
 * ends the client connection. Each location read and listener registration first checks that both
 * fine and coarse location permissions are granted.
 */
package com.beldario.cityguides.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.beldario.cityguides.R;

/**
 * Subclasses must implement onLocationAvailable; connection failure is only logged and suspension
 * is ignored.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public abstract class MyLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    final String LOG_TAG = "MyLocationManager";
    private Context context;
    // Platform location service, used as the fallback source and for periodic updates.
    private LocationManager locationManager;
    //GPS Location
    private LocationListener locationListener;
    //Google Location
    private GoogleApiClient googleApiClient;

    public MyLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connection starts here, so onConnected can call onLocationAvailable without any further
        // call from the owner.
        googleApiClient.connect();
    }

    public void disconnectClient() {
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    // Tries the fused last location first, but only when Play services are available, the client
    // is connected and both permissions are granted; a null result there falls through. It then
    // asks the enabled platform providers in the order GPS, network, passive, keeping the first
    // non-null last-known location.
    public Location getLocation() {
        Location location = null;
        if (servicesConnected() && googleApiClient.isConnected()) {
            Log.d("MyLocationManager", "servicesConnected()");
            if (isGPSPermissionHave()) {
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null)
                    return location;
            }
        }
        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            // With all three providers off there is nothing to ask, so the result is null.
            if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) {
                Log.d(LOG_TAG, "!isGPSEnabled && !isNetworkEnabled");
                return null;
            } else {
                if (isGPSEnabled) {
                    Log.d(LOG_TAG, "GPS Enabled");
                    if (locationManager != null) {
                        if (isGPSPermissionHave())
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                if (isNetworkEnabled) {
                    Log.d(LOG_TAG, "Network Enabled");
                    if (location == null) {
                        if (locationManager != null) {
                            if (isGPSPermissionHave())
                                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }
                if (isPassiveEnabled) {
                    if (location == null) {
                        Log.d(LOG_TAG, "Passive Enabled");
                        if (locationManager != null) {
                            if (isGPSPermissionHave())
                                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        }
                    }
                }
            }
        }
        return location;
    }

    // True only when Play services report SUCCESS; any other result code counts as unavailable.
    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("LocationSample", context.getString(R.string.play_services_available));
            return true;
        }
        Log.d("LocationSample", context.getString(R.string.play_services_unavailable));
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(LOG_TAG, "onConnected = " + bundle);
        // The location passed on may be null.
        onLocationAvailable(getLocation());
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "onConnectionFailed");
    }

    // The listener is created once and reused. Network is registered before GPS, each with at most
    // one update per 3000 ms and no minimum distance; a provider that is off or lacks permission
    // is skipped.
    public void startPeriodicUpdates() {
        Log.d(LOG_TAG, "startPeriodicUpdates");
        if (locationListener == null) locationListener = new MyLocationListener();
        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isNetworkEnabled) {
                if (isGPSPermissionHave())
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
            }
            if (isGPSEnabled) {
                if (isGPSPermissionHave())
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            }
        }
    }

    // Both fine and coarse permissions must be granted; if either is missing, every guarded
    // location call is skipped.
    private boolean isGPSPermissionHave() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Called from onConnected with the result of getLocation, possibly null.
    public abstract void onLocationAvailable(Location location);

    public void stopPeriodicUpdates() {
        Log.d(LOG_TAG, "stopPeriodicUpdates");
        // One call removes the listener from all providers; nothing happens if updates were never
        // started or permission is no longer granted.
        if (locationListener != null && isGPSPermissionHave()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    // Receives the periodic updates and writes each change to the log; updates are not passed to
    // onLocationAvailable.
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "onLocationChanged= " + location);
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
