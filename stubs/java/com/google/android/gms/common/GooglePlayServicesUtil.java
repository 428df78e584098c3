// Stand-in for the Google Play services client (com.google.android.gms.common.GooglePlayServicesUtil).
package com.google.android.gms.common;

import android.content.Context;

/** The old form of GoogleApiAvailability. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    @Deprecated
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
