/*
 * Registers NativeLocationListener instances with the fused location API and removes them again.
 * Both operations are posted to a Handler on the main looper, so changes to the listeners set,
 * requests and removals all run on the main thread in the order they were posted, each under the
 * manager lock. The set is a TreeSet ordered by the listeners' native comparison, so two listeners
 * that compare equal count as one. Unregistering searches for a stored listener that compares
 * equal to the target, cleans up both the target and that match, and removes the match's updates.
 */
package com.mivaren.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mivaren.context.Diag;

import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class NativeLocationManager {

    //<editor-fold desc="Android Location Flags and Variables">
    private static final String LOG_AREA = "AndroidLocationManager";
    /**
     * Accuracy codes for RegisterNativeListener; only COARSE changes the request, while FINE or
     * any other value keeps the defaults.
     */
    private static final int COARSE = 1;
    private static final int FINE = 2;

    private final LocationManager lMgr;
    private final GoogleApiClient client;
    private final Handler handler;
    private final Context ctx;
    /**
     * TreeSet equality comes from compareTo, so add ignores a listener whose NativeCompare returns
     * 0 against one already held.
     */
    private TreeSet<NativeLocationListener> listeners;
    private ReentrantLock lock = new ReentrantLock();
    //</editor-fold>

    //<editor-fold desc="Register Listener Functions">
    public NativeLocationManager(Context ctx, GoogleApiClient client) {

        this.lMgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        this.listeners = new TreeSet<>();
        // Handler on the main looper: registration and removal run later on the main thread, not
        // on the caller's thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.client = client;
        this.ctx = ctx;
    }

    private void RegisterNativeListener(final int accuracy,
                                        final double smallestDisplacement,
                                        final NativeLocationListener listener) {

        // Returns at once; a failure inside the posted work is only logged, so the caller never
        // sees it.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {

                lock.lock();
                // The listener is added before the request is made, so it stays in the set even if
                // requestLocationUpdates throws.
                listeners.add(listener);

                // Interval of 1000 ms, updates no closer than 500 ms apart, max wait 0 so fixes
                // are not batched, displacement 0 so every fix passes, and high-accuracy priority
                // whatever accuracy was asked for.
                LocationRequest request = LocationRequest.create()
                    .setFastestInterval(500)
                    .setInterval(1000)
                    .setMaxWaitTime(0)
                    .setSmallestDisplacement(0)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // For COARSE, a 10000 ms max wait lets fixes be batched and delivered up to 10 s
                // late.
                if (accuracy == COARSE) {

                    // Set max wait time if requesting a coarse location
                    request.setMaxWaitTime(10000);
                }

                // No Looper is passed, so callbacks arrive on the calling thread's looper, which
                // here is the main thread.
                LocationServices.FusedLocationApi.requestLocationUpdates(client, request, listener);
                // Logs the last known fix and availability right after subscribing; this is for
                // diagnostics only.
                LogLocationInfo();
                } catch (RuntimeException e) {

                    Diag.w(LOG_AREA, "Got exception when registering for location: " + e);
                } finally {

                    lock.unlock();
                }
            }
            });
    }

    /**
     * Null results are logged as warnings. Any RuntimeException from the queries, such as a
     * SecurityException, is logged and swallowed.
     */
    @SuppressWarnings({"MissingPermission"})
    private void LogLocationInfo() {

        try {

            Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(client);
            if (lastLoc != null)
                Diag.d(LOG_AREA, "Last Location: (t, lat, lng, acc, spd, pro) ( " + lastLoc.getTime() + ", "
                        + lastLoc.getLatitude() + ", "
                        + lastLoc.getLongitude() + ", "
                        + lastLoc.getAccuracy() + ", "
                        + lastLoc.getSpeed() + ", "
                        + lastLoc.getProvider() + " )");
            else
                Diag.w(LOG_AREA, "Last Location: null");

            LocationAvailability locAvail = LocationServices.FusedLocationApi.getLocationAvailability(client);
            if (locAvail != null)
                Diag.d(LOG_AREA, "Location Availability: " + locAvail.isLocationAvailable());
            else
                Diag.w(LOG_AREA, "Location Availability: null");

        } catch (RuntimeException e) {

            Diag.w(LOG_AREA, "Got exception when querying location " + e);
        }
    }

    /**
     * True when either fine or coarse location is granted; checkSelfPermission returns 0
     * (PERMISSION_GRANTED) for a grant.
     */
    private boolean HasLocPerms() {

        return (ActivityCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                ActivityCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") == 0);
    }
    //</editor-fold>

    //<editor-fold desc="Unregister Listener Functions">
    private void UnRegisterNativeListener(final NativeLocationListener target) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                lock.lock();
                // With a null target, this logs, releases the lock and returns without touching
                // the set.
                if (target == null) {

                    Diag.e(LOG_AREA, "Tried to unregister location listener that is null.");
                    lock.unlock();
                    return;
                }

                NativeLocationListener found = null;
                // Linear scan using NativeCompare; the last listener that compares equal to target
                // becomes found.
                for (NativeLocationListener listener : listeners) {

                    if (listener.compareTo(target) == 0)
                            found = listener;
                }

                // The target is cleaned up whether or not a match exists, and before the match's
                // updates are removed.
                target.Cleanup();

                if (found != null) {

                    // Removes updates for the stored instance, which is the one passed to
                    // requestLocationUpdates; target may be a different object that only compares
                    // equal to it.
                    LocationServices.FusedLocationApi.removeLocationUpdates(client, found);
                    listeners.remove(found);
                    found.Cleanup();
                } else {

                    Diag.e(LOG_AREA, "Tried to unregister location listener that is not registered.");
                }
                lock.unlock();
            }
            });
    }
    //</editor-fold>
}
