/*
 * Bridges fused location updates to a native object identified by a handle. Each onLocationChanged
 * call maps the provider name to a small integer code, normalizes speed and forwards the fix to
 * the native OnSample while holding the lock. Cleanup takes the same lock around FreeNative, so it
 * waits for a sample that is being delivered. Ordering among listeners, which the manager's
 * TreeSet relies on, is delegated to NativeCompare.
 */
package com.mivaren.location;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.mivaren.context.Diag;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class NativeLocationListener implements LocationListener, Comparable {

    /**
     * Serializes sample delivery against Cleanup, so FreeNative never runs while OnSample is
     * executing on another thread.
     */
    private ReentrantLock lock = new ReentrantLock();
    private static final String LOG_AREA = "AndroidLocationListenerJava";
    /**
     * Provider codes sent in OnSample's provider argument; NONE covers any provider name not
     * matched below.
     */
    private final int NONE = 0;
    private final int PASSIVE = 1;
    private final int NETWORK = 2;
    private final int GPS = 4;
    private final int FUSED = 5;
    /**
     * Opaque handle of the native peer; when it is 0, onLocationChanged drops every sample.
     */
    private final long nativeHandle;

    NativeLocationListener(long nativeHandle) {

        this.nativeHandle = nativeHandle;
    }

    private int ProviderStringToInt(String provider) {

        // A String switch calls provider.hashCode(), so a null provider throws
        // NullPointerException. Example: "fused" maps to 5, and "wifi" maps to NONE.
        switch (provider) {

            case "passive":
                return PASSIVE;
            case "network":
                return NETWORK;
            case "gps":
                return GPS;
            case "fused":
                return FUSED;
            default:
                return NONE;
        }
    }

    @TargetApi(17)
    private long getCompatibleElapsedTime(Location location) {

        // getElapsedRealtimeNanos exists only from API 17, hence the @TargetApi(17) annotation; on
        // older devices native receives 0 as realT_ns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            return location.getElapsedRealtimeNanos();
        } else {

            //location has no realtime feature on older devices
            return 0;
        }
    }

    public void Cleanup() {

        // Waits for any onLocationChanged in progress to finish before the native side is freed.
        lock.lock();
        FreeNative();
        lock.unlock();
    }

    @Override
    public int compareTo(Object o) {

        // The cast is unchecked, so comparing against a non-listener throws ClassCastException.
        // The result decides both ordering and equality in NativeLocationManager's TreeSet.
        return NativeCompare((NativeLocationListener) o);
    }

    @Override
    public void onLocationChanged(Location location) {

        lock.lock();
        try {
            if (nativeHandle != 0) {

                int prov = ProviderStringToInt(location.getProvider());

                //Speed from the network provider, or a missing speed, is reported as -1
                float speed = location.getSpeed();
                // Example: a gps fix reporting 3.2 m/s forwards 3.2. The same fix from network, or
                // any fix where hasSpeed is false, forwards -1.
                if (prov == NETWORK || !location.hasSpeed()) {

                    speed = -1;
                }

                // Bearing goes into the hdg argument and float values widen to double. t is
                // wall-clock milliseconds, and realT_ns is the elapsed-realtime nanoseconds or 0.
                OnSample(nativeHandle,
                        prov,
                        location.getTime(),
                        getCompatibleElapsedTime(location),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAltitude(),
                        location.getBearing(),
                        speed,
                        location.getAccuracy());
            }
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unused")
    private void LogLocationInfo(Location location) {

        //Get all the extras
        String extras = "extras {";

        // getExtras may return null; the logged text is then just "extras { }".
        Bundle eb = location.getExtras();
        if(eb != null) {

            Set<String> kb = eb.keySet();
            for(String key : kb) {

                extras += " " + key + " => " + eb.get(key) + ",";
            }
        }
        extras += " }";

        //Dump the location information to the log
        Diag.d(LOG_AREA, "Location: " + location.getTime() + ", "
                + location.getLatitude() + ", "
                + location.getLongitude() + ", "
                + location.getAccuracy() + ", "
                + location.getSpeed() + ", "
                + location.getProvider() + ", "
                + extras);
    }

    private native void FreeNative();
    private native int NativeCompare(NativeLocationListener ll);
    private native void OnSample(long nativeHandle,
                                 int provider,
                                 long t,
                                 long realT_ns,
                                 double lat,
                                 double lng,
                                 double alt,
                                 double hdg,
                                 double spd,
                                 double acc);
}
