// Stand-in for AdMob (com.google.android.gms.ads.InterstitialAd).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad as on a device that gets no ads: every load fails with no fill (reported to
 * the listener on the main thread), so it is never loaded and show() does nothing.
 */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        Log.d(TAG, "ad unit " + adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        Log.d(TAG, "show: no ad loaded");
    }
}
