// Stand-in for the Google Play services maps client (com.google.android.gms.maps.MapsInitializer).
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

/** Readies the maps classes; the stand-in map needs nothing, so it always succeeds. */
public final class MapsInitializer {
    private static final String TAG = "MapsInitializer";

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0). */
    public static int initialize(Context context) {
        Log.d(TAG, "initialize");
        return 0;
    }
}
