// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Analytics that only logs the events, while collection is on (the default). */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Context context;
    private boolean enabled = true;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseAnalytics(app);
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.d(TAG, "collection enabled: " + enabled);
    }

    /**
     * Events are only written to the log here, while Firebase Analytics records them and uploads
     * them.
     */
    public void logEvent(String name, Bundle params) {
        if (enabled) Log.d(TAG, "event " + name + " " + params);
    }
}
