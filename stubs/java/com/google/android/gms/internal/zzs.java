// Stand-in for an internal class of the Google Play services client (com.google.android.gms.internal.zzs),
// of which the code reads only the log tag.
package com.google.android.gms.internal;

/** Holds the log tag that com.mivaren.context.EngineManager logs under. */
public final class zzs {
    public static final String TAG = "zzs";

    private zzs() {
    }
}
