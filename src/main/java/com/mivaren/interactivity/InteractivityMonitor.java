/*
 * Relays screen on and off broadcasts to registered listeners as InteractivityInfo values. The
 * broadcast receiver exists only while the listener set is non-empty: adding the first listener
 * registers it and removing the last unregisters it. OnDestroy unregisters it whatever the set
 * holds. Each dispatch runs inside a CpuManager acquireLock and releaseLock pair with a fixed tag.
 * QueryInfo polls PowerManager directly and needs no listeners.
 */
package com.mivaren.interactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.mivaren.cpu.CpuManager;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InteractivityMonitor {
    private static final String LOG_AREA = "InteractivityMonitor";

    private final Context ctx;
    /**
     * The read lock guards taking a copy of the set for dispatch and the write lock covers listener
     * changes, so listeners may change the set from their callbacks.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final HashSet<InteractivityListener> listeners = new HashSet<InteractivityListener>();
    private BroadcastReceiver receiver;
    private final PowerManager pmMgr;
    private final IntentFilter filter;
    private final CpuManager cpuMgr;

    public InteractivityMonitor(Context ctx, CpuManager cpuMgr) {
        this.ctx = ctx;
        this.cpuMgr = cpuMgr;
        pmMgr = (PowerManager) this.ctx.getSystemService(Context.POWER_SERVICE);
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    private void InformListeners(InteractivityInfo active) {
        rwl.readLock().lock();
        InteractivityListener[] snapshot = listeners.toArray(new InteractivityListener[0]);
        rwl.readLock().unlock();
        cpuMgr.acquireLock("Interactivity event");
        for (InteractivityListener listener: snapshot) {
            listener.OnInteractivityChange(active);
        }
        cpuMgr.releaseLock("Interactivity event");
    }

    private void RegisterWithPmMgr() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than ACTION_SCREEN_ON, which here can only be
                // ACTION_SCREEN_OFF, is reported as false.
                InformListeners(new InteractivityInfo(Intent.ACTION_SCREEN_ON.equals(intent.getAction())));
            }
        };
        ctx.registerReceiver(receiver, filter);
    }

    private void UnregisterWithPmMgr() {
        // The null check lets this run twice without harm, for example OnDestroy after the last
        // listener was already removed.
        if (receiver != null) {
            ctx.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void OnDestroy() {
        UnregisterWithPmMgr();
    }

    public InteractivityInfo QueryInfo() {
        return new InteractivityInfo(pmMgr.isScreenOn());
    }

    public void RegisterListener(InteractivityListener listener) {
        rwl.writeLock().lock();
        // add returns false for an equal listener already present, so a duplicate neither grows
        // the set nor registers a second receiver. A size of 1 after a successful add means the
        // set was empty before.
        if (listeners.add(listener)) {
            if (listeners.size() == 1) {
                RegisterWithPmMgr();
            }
        }
        rwl.writeLock().unlock();
    }

    public void UnregisterListener(InteractivityListener listener) {
        rwl.writeLock().lock();
        // Only a removal that empties the set drops the receiver. Removing an absent listener
        // changes nothing.
        if (listeners.remove(listener)) {
            if (listeners.size() == 0) {
                UnregisterWithPmMgr();
            }
        }
        rwl.writeLock().unlock();
    }

}
