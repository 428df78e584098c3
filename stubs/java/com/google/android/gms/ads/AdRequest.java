// Stand-in for AdMob (com.google.android.gms.ads.AdRequest).
package com.google.android.gms.ads;

/** What an ad load asks for. There are no ads here, so it holds nothing. */
public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Builds a request. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
