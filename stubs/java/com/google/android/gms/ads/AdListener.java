// Stand-in for AdMob (com.google.android.gms.ads.AdListener).
package com.google.android.gms.ads;

/** Told how an ad load went. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
