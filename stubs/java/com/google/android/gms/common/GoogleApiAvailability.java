// Stand-in for the Google Play services client (com.google.android.gms.common.GoogleApiAvailability).
package com.google.android.gms.common;

import android.content.Context;

/** Tells whether Play services can be used. The stand-ins serve its APIs, so they always can. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
