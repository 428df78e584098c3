// Stand-in for the Google Play services client (com.google.android.gms.common.api.PendingResult).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** The result of a Play services call, handed to its callback on the main thread. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
