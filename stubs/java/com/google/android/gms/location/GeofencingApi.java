// Stand-in for the Google Play services location API (com.google.android.gms.location.GeofencingApi).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Geofencing done in this process: while fences are set it follows the GPS and network providers
 * of android.location.LocationManager, and on each fix it compares every fence with the fix and
 * sends the fence's PendingIntent (read back with GeofencingEvent) on enter and exit, and on
 * dwell once the device has stayed inside for the loitering delay. With INITIAL_TRIGGER_ENTER a
 * device already inside gets an enter event from the first fix, which is the newest last known one.
 */
public class GeofencingApi {
    private static final String TAG = "GeofencingApi";

    private final List<Watch> watches = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final android.location.LocationListener listener = new Listener();
    private Context context;

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent intent) {
        LocationManager manager = manager(client);
        for (Geofence geofence : request.geofences) {
            removeWhere(null, geofence.getRequestId());
            watches.add(new Watch((Geofence.Circle) geofence, intent, request.initialTrigger));
        }
        for (String provider : FusedLocationProviderApi.PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            }
        }
        final Location last = FusedLocationProviderApi.newestLocation(manager);
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    check(last);
                }
            });
        }
        Log.d(TAG, "addGeofences: " + watches.size() + " watched");
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        LocationManager manager = manager(client);
        removeWhere(intent, null);
        if (watches.isEmpty()) manager.removeUpdates(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        Context app = client.getContext().getApplicationContext();
        if (app != context) {
            // Another application (a new process, or a new test): the old fences went with it.
            watches.clear();
            context = app;
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void removeWhere(PendingIntent intent, String requestId) {
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            Watch watch = it.next();
            if (watch.intent.equals(intent) || (requestId != null && requestId.equals(watch.fence.requestId))) {
                it.remove();
                watch.removed = true;
            }
        }
    }

    private void check(Location location) {
        for (final Watch watch : new ArrayList<>(watches)) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    watch.fence.latitude, watch.fence.longitude, distance);
            final boolean inside = distance[0] <= watch.fence.radius;
            boolean first = watch.inside == null;
            boolean entered = inside && (first ? (watch.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                    : !watch.inside);
            if (entered) send(watch, Geofence.GEOFENCE_TRANSITION_ENTER, location);
            if (!inside && !first && watch.inside) send(watch, Geofence.GEOFENCE_TRANSITION_EXIT, location);
            if (inside && (first || !watch.inside)) {
                final int entry = ++watch.entries;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!watch.removed && watch.entries == entry && Boolean.TRUE.equals(watch.inside)) {
                            send(watch, Geofence.GEOFENCE_TRANSITION_DWELL, watch.last);
                        }
                    }
                }, watch.fence.loiteringDelay);
            }
            watch.inside = inside;
            watch.last = location;
        }
    }

    private void send(Watch watch, int transition, Location location) {
        if ((watch.fence.transitionTypes & transition) == 0) return;
        ArrayList<String> ids = new ArrayList<>();
        ids.add(watch.fence.requestId);
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            watch.intent.send(context, 0, fillIn);
            Log.d(TAG, "transition " + transition + " of " + watch.fence.requestId);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "intent cancelled, fence dropped: " + watch.fence.requestId);
            watches.remove(watch);
            watch.removed = true;
        }
    }

    /** One watched fence and what is known of the device against it. */
    private static class Watch {
        final Geofence.Circle fence;
        final PendingIntent intent;
        final int initialTrigger;
        Boolean inside;
        Location last;
        int entries;
        boolean removed;

        Watch(Geofence.Circle fence, PendingIntent intent, int initialTrigger) {
            this.fence = fence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    /** Checks the fences on each fix of the providers. */
    private class Listener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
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
