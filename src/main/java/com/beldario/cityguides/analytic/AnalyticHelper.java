package com.beldario.cityguides.analytic;

import com.beldario.cityguides.helper.Settings;

/**
 * Gives the Flurry API key that SplashPresenter starts Flurry with.
 */
public class AnalyticHelper {

    private static final String TAG = "AnalyticHelper";

    public String getFlurryId() {
        return Settings.FLURRY_GUIDE;
    }
}
