/*
 * Creates and removes NativeSensorListener instances for native callers, and owns the worker
 * thread their watchdogs run on. The constructor starts a HandlerThread whose handler all
 * listeners share, and OnDestroy quits that looper. Registering and unregistering both hold one
 * lock over the listener list. Unregistering stops and frees each listener whose native identity
 * matches the handle and, in the same pass, removes listeners that had already stopped themselves.
 */
package com.mivaren.sensor;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.mivaren.context.Diag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class NativeSensorManager {

    //<editor-fold desc="Class Data Members">
    private static final String LOG_AREA = "AndroidSensorManager";
    private ReentrantLock lock = new ReentrantLock();
    private ArrayList<NativeSensorListener> listeners;

    private final Context ctx;
    /**
     * Handler on the Sensorwatchdog thread, shared by all listeners for their periodic checks.
     */
    private final Handler watchdogHndlr;
    private final SensorManager snsrMgr;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public NativeSensorManager(Context ctx) {

        this.ctx = ctx;
        this.listeners = new ArrayList<>();

        // Setup watchdog handler.
        HandlerThread workThread = new HandlerThread("Sensorwatchdog");
        // The thread must be started before getLooper is called, which otherwise returns null.
        workThread.start();

        this.snsrMgr = (SensorManager)this.ctx.getSystemService(android.content.Context.SENSOR_SERVICE);
        this.watchdogHndlr = new Handler(workThread.getLooper());
    }

    /** Ends the watchdog thread. */
    public void OnDestroy() {
        // quit drops pending messages, so queued watchdog checks never run; listeners themselves
        // are not stopped here.
        watchdogHndlr.getLooper().quit();
    }
    //</editor-fold>

    //<editor-fold desc="Native Listener management">
    private void RegisterNativeListener(int type, int rate, long nativeHandle) {

        lock.lock();
        // The listener registers with the sensor in its own constructor, so sampling can begin
        // before it is in the list.
        listeners.add(new NativeSensorListener(
                type,
                rate,
                nativeHandle,
                watchdogHndlr,
                snsrMgr));
        lock.unlock();
    }

    private void UnregisterNativeListener(long nativeHandle) {

        lock.lock();
        // Stop running our runnable then free listener
        boolean foundListener = false;
        for (Iterator<NativeSensorListener> iter = listeners.iterator(); iter.hasNext(); ) {

            NativeSensorListener listener = iter.next();

            // Matching is done natively on the handle, and every matching listener is removed, not
            // only the first.
            if (listener.SameListener(nativeHandle)) {

                listener.StopListening();
                listener.Free();
                iter.remove();
                foundListener = true;
            } else {
                // Listeners that already stopped themselves (done = true) are cleaned up here as well.
                if (listener.Done()) {

                    // StopListening does nothing here because done is already true, but Free and
                    // removal still happen. foundListener is set too, so no warning is logged when
                    // only stopped listeners were removed.
                    listener.StopListening();
                    listener.Free();
                    iter.remove();
                    foundListener = true;
                }
            }
        }
        if (!foundListener)
            Diag.w(LOG_AREA, "Tried to unregister sensor listener that is not registered.");
        lock.unlock();
    }
    //</editor-fold>
}
