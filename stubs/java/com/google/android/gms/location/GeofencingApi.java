// Stand-in for the Google Play services location API (com.google.android.gms.location.GeofencingApi).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * No geofencing here: only the SDK's native engine sets fences (AndroidFenceManager.SetFences),
 * and that engine is a stand-in too. Adding and removing answer GEOFENCE_NOT_AVAILABLE (1000).
 */
public class GeofencingApi {
    private static final Status NOT_AVAILABLE = new Status(1000, "stand-in: no geofencing");

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent intent) {
        return new PendingResult<>(NOT_AVAILABLE);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        return new PendingResult<>(NOT_AVAILABLE);
    }
}
