/*
 * checkAdAndShow returns early when the caller reports no connection or the stored
 * "offline_map_access" value is 1. Otherwise it creates a new InterstitialAd for the activity,
 * loads it and shows it from the load callback.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows a full-screen ad when a screen opens, for users who have not bought offline-map access and
 * are online.
 */
public class AdsInterstitialHelper {

    private static final String TAG = "AdsInterstitialHelper";
    public static final String ADMOB_INTERSTITIAL = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_INTERSTITIAL_UNIT_ID";
    private final Activity activity;
    private final MyPreferencesManager myPreferencesManager;

    public AdsInterstitialHelper(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        this.myPreferencesManager = myPreferencesManager;
    }

    public void checkAdAndShow(boolean isConnected) {
        // Any stored value other than 1 counts as not premium.
        boolean isPremium = myPreferencesManager.loadIntPreferences("offline_map_access") == 1;
        Log.d(TAG, "checkAdAndShow connected=" + isConnected + " premium=" + isPremium);
        if (!isConnected || isPremium) {
            return;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad arrives asynchronously, so the activity may already be finishing; in that
                // case the loaded ad is not shown.
                if (!activity.isFinishing()) {
                    interstitialAd.show();
                }
            }
        });
        interstitialAd.loadAd(AdmobUtil.getRequest());
    }
}
