/*
 * Forwards Android sensor events to a native listener and re-registers when samples stop arriving.
 * The constructor registers with the SensorManager and starts a watchdog that reposts itself every
 * 150 ms on the given handler. Each sample records its arrival time; once a first sample has set
 * the threshold, a gap longer than 150 ms makes the watchdog re-register. One lock is shared by
 * the watchdog, sample delivery and StopListening. When native OnSample rejects a sample, or
 * StopListening is called, done is set and both sensor delivery and the watchdog stop.
 */
package com.mivaren.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.mivaren.context.Diag;

import java.util.concurrent.locks.ReentrantLock;

class NativeSensorListener implements SensorEventListener {

    //<editor-fold desc="Class Data Members">
    private volatile boolean done = false;
    private static final String LOG_AREA = "NativeSensorListener";
    /**
     * Reentrant because onSensorChanged calls StopListening, and the watchdog calls Register,
     * while already holding it.
     */
    private ReentrantLock lock = new ReentrantLock();

    private final int type;
    private final int rate;
    private final long nativeHandle;
    private final Handler watchdogHndlr;
    private final SensorManager snsrMgr;

    private boolean registered = false;
    /**
     * Wall-clock milliseconds of the last sample, or of the last registration, which the watchdog
     * compares against.
     */
    private volatile long lastSampleTs;

    // Delay threshold (in ms) used to determine how long to wait before resetting the listener.
    // It is unlimited until the first sample from the sensor is received.
    private volatile int delayThreshold;
    /**
     * Serves as both the watchdog period and the allowed gap after the first sample, in ms.
     */
    private static final int MAX_DELAY_THRESHOLD = 150;

    /**
     * Reposts itself before checking, so it keeps running every 150 ms until StopListening removes
     * it or it sees done. Example: with threshold 150, a last sample at 1000 and a check at 1200,
     * delta is 200 > 150, so it re-registers.
     */
    private final Runnable onWatchdogExpiration = new Runnable() {

        @Override
        public void run() {

            lock.lock();
            if (done) {

                lock.unlock();
            } else {

                watchdogHndlr.postDelayed(onWatchdogExpiration, MAX_DELAY_THRESHOLD);
                long now = System.currentTimeMillis();
                long delta = now - lastSampleTs;
                if (delta > delayThreshold) {

                    Diag.w(LOG_AREA, "Delay " + delta + " detected in snsr lstnr " + nativeHandle + " ...Restarting");
                    // Register resets the threshold to unlimited, so after a restart the watchdog
                    // stays quiet until the sensor delivers again.
                    Register();
                }
                lock.unlock();
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Constructor">
    NativeSensorListener(
        int type,
        int rate,
        long nativeHandle,
        Handler handler,
        SensorManager sm)
    {
        this.type = type;
        this.rate = rate;
        this.nativeHandle = nativeHandle;
        this.watchdogHndlr = handler;
        this.snsrMgr = sm;

        // Registers before the watchdog is posted; the first check runs 150 ms later on the
        // handler's thread.
        Register();
        handler.postDelayed(onWatchdogExpiration, MAX_DELAY_THRESHOLD);
    }
    //</editor-fold>

    private void Register() {

        lock.lock();

        // This determines how long to wait before resetting the listener.
        delayThreshold = Integer.MAX_VALUE;
        // The timestamp is reset together with the unlimited threshold, so a new registration
        // starts with a fresh gap.
        lastSampleTs = System.currentTimeMillis();
        // Drops the old registration before registering again on a restart.
        if (registered) {
            snsrMgr.unregisterListener(this);
        }
        // getDefaultSensor returns null when the device lacks the type, and registerListener then
        // returns false. Since the threshold stays unlimited until a sample arrives, the watchdog
        // never retries in that case.
        registered = snsrMgr.registerListener(this, snsrMgr.getDefaultSensor(type), rate);
        if (!registered) {

            Diag.e(LOG_AREA, "Registration of sensor " + nativeHandle + " listener failed");
        } else {

            Diag.d(LOG_AREA, "Registered native listener " + nativeHandle);
        }
        lock.unlock();
    }

    //<editor-fold desc="Public Functions">
    public boolean Done() {

        // True once StopListening has run, including after native rejected a sample.
        return done;
    }

    public void Free() {

        // The manager calls this only after StopListening, so no further samples are forwarded.
        FreeNative();
    }

    /**
     * Native identity test the manager uses to match a handle to this listener.
     */
    public native boolean SameListener(long nativeHandle);

    public void StopListening() {

        lock.lock();
        // Idempotent: a second call does nothing, so the manager can call it on listeners that
        // already stopped.
        if (!done) {

            done = true;
            snsrMgr.unregisterListener(this);
            Diag.d(LOG_AREA, "Listener unregistered");
            // Removing the callback ends the reposting cycle; the done flag also stops a run that
            // is already executing.
            watchdogHndlr.removeCallbacks(onWatchdogExpiration);
        }
        lock.unlock();
    }
    //</editor-fold>

    //<editor-fold desc="SensorEventListener overrides">
    @Override
    public void onAccuracyChanged(Sensor s, int ac) {}

    @Override
    public void onSensorChanged(SensorEvent evt) {

        int t = evt.sensor.getType();
        int ea = evt.accuracy;
        // ta is wall-clock milliseconds at delivery; tb is the event's own timestamp, in
        // nanoseconds.
        long ta = System.currentTimeMillis();
        long tb = evt.timestamp;

        // Runs before the lock is taken and modifies evt.values in place.
        float[] v_f = CorrectReferenceFrame(evt.values, t);

        lock.lock();

        if (!done) {
            lastSampleTs = ta;
            // MAX_VALUE means no sample since the last registration; the first sample sets the
            // finite threshold, so the watchdog starts checking.
            if (delayThreshold == Integer.MAX_VALUE) {

                Diag.d(LOG_AREA, "Received first sample for " + nativeHandle);

                // Every requested rate uses the same delay threshold (in ms).
                switch (rate) {

                    default:
                    case SensorManager.SENSOR_DELAY_FASTEST:
                    case SensorManager.SENSOR_DELAY_GAME:
                        delayThreshold = MAX_DELAY_THRESHOLD;
                        break;

                    case SensorManager.SENSOR_DELAY_UI:
                    case SensorManager.SENSOR_DELAY_NORMAL:
                        delayThreshold = MAX_DELAY_THRESHOLD;
                        break;
                }
            }

            // Pass up to six values to native; any other count is sent as zeros.
            boolean ok = false;
            // Example: an accelerometer event with three values is sent as x, y, z with w, v, u
            // zero; a five-value event fills x through v.
            switch (v_f.length) {
                case 1:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, v_f[0], 0, 0, 0, 0, 0);
                    break;
                case 2:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, v_f[0], v_f[1], 0, 0, 0, 0);
                    break;
                case 3:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, v_f[0], v_f[1], v_f[2], 0, 0, 0);
                    break;
                case 4:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, v_f[0], v_f[1], v_f[2], v_f[3], 0, 0);
                    break;
                case 5:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, v_f[0], v_f[1], v_f[2], v_f[3], v_f[4], 0);
                    break;
                case 6:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, v_f[0], v_f[1], v_f[2], v_f[3], v_f[4], v_f[5]);
                    break;
                default:
                    ok = OnSample(nativeHandle, t, ea, ta, tb, 0, 0, 0, 0, 0, 0);
                    break;
            }
            // stop listening once the native side rejects a sample
            if (!ok)
                StopListening();
        }
        lock.unlock();
    }
    //</editor-fold>

    private float[] CorrectReferenceFrame(float[] values, int type) {

        // Only accelerometer values are negated, in the event's own array; other types pass
        // through unchanged. Example: (0.1, 0.2, 9.8) becomes (-0.1, -0.2, -9.8).
        switch(type) {
            //Negate the accelerometer values
            case Sensor.TYPE_ACCELEROMETER:
                values[0] = -values[0];
                values[1] = -values[1];
                values[2] = -values[2];
                break;
        }

        return values;
    }

    //<editor-fold desc="Native Functions">
    private native boolean OnSample(long listenerHandle,
                                    int t,
                                    int ea,
                                    long ta,
                                    long tb,
                                    double x, double y, double z, double w, double v, double u);

    private native void FreeNative();
    //</editor-fold>
}
