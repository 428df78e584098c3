/*
 * Static pass-through to FlurryAgent that keeps no state and writes each event or error to the
 * debug log before sending it.
 */
package com.beldario.cityguides.helper;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Sends the app's events and caught errors to Flurry.
 */
public class FlurryUtil {

    private static final String TAG = "FlurryUtil";

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, "logEvent: " + event + " " + params);
        FlurryAgent.logEvent(event, params);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.d(TAG, "onError: " + errorId + " " + message);
        FlurryAgent.onError(errorId, message, throwable);
    }
}
