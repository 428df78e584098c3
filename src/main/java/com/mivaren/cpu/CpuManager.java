/*
 * CpuManager holds one reference-counted partial wake lock and counts nested acquireLock calls in
 * cntr, so the CPU stays awake from the first acquire to the matching last release. On the last
 * release it takes a timed acquire on top of the held one and then drops the held one. The lock
 * therefore lingers for releaseDelay before the system frees it. The public String overloads
 * ignore their message and delegate to the private pair, which is serialized on this instance.
 */
package com.mivaren.cpu;

import android.content.Context;
import android.os.PowerManager;

import com.mivaren.context.Diag;

/**
 * CPU lock manager for Android.
 */
public class CpuManager {

    /**
     * Timeout in milliseconds for the timed acquire made at the final release.
     */
    private static final int releaseDelay = 1000; //1 sec
    private static final String LOG_AREA="AndroidCPUManager";
    private static final String TAG = CpuManager.class.getSimpleName();

    private PowerManager.WakeLock wakeLock=null;

    /**
     * Number of outstanding acquires. It is read and changed only inside synchronized(this), so
     * the count and the wake lock state move together.
     */
    private volatile int cntr =0;

    public CpuManager(Context ctx){
        PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);

        // With reference counting on, the timed acquire in releaseLock adds its own count, and the
        // lock is not freed at the following release() call.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        if(wakeLock==null)
            Diag.e(LOG_AREA, "acquireLock wakeLock still null");
        else
            wakeLock.setReferenceCounted(true);
    }

    private void acquireLock(){

        synchronized (this) {
            // Only the 0 to 1 transition touches the wake lock; nested calls just raise the count.
            if(cntr++ == 0)
                wakeLock.acquire();
        }
    }

    private void releaseLock(){

        synchronized (this) {

            // An extra release is logged and ignored, which keeps cntr from going negative.
            if(cntr == 0) {
                Diag.w(LOG_AREA,  "Unbalanced call to native releaseLock");
            } else {

                if(--cntr == 0) {
                    if(wakeLock.isHeld()) {
                        // Example: the held count goes from 1 to 2 here, then back to 1 at
                        // release(). It reaches 0 when the 1000 ms timeout ends, so the CPU stays
                        // awake about one more second.
                        wakeLock.acquire(releaseDelay);
                        wakeLock.release();
                    } else {
                        Diag.e(LOG_AREA, "Mismatch between cntr and wakelock");
                    }
                }
            }
        }
    }

    public void acquireLock(String msg){
        acquireLock();
    }

    public void releaseLock(String msg){
        releaseLock();
    }
}
