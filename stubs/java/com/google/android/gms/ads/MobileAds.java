// Stand-in for AdMob (com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Starts the ads library; the stand-in only logs. */
public final class MobileAds {
    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.d(TAG, "initialize " + applicationId);
    }
}
