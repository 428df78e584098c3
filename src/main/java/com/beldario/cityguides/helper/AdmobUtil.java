package com.beldario.cityguides.helper;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the AdMob request that every banner and native ad of the app loads.
 */
public class AdmobUtil {

    private static final String TAG = "AdmobUtil";

    public static AdRequest getRequest() {
        return new AdRequest.Builder().build();
    }
}
