// Stand-in for the Google Play services client (com.google.android.gms.common.api.ResultCallback).
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult. */
public interface ResultCallback<R> {
    void onResult(R result);
}
