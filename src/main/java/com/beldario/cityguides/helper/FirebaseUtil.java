package com.beldario.cityguides.helper;

import android.os.Bundle;
import android.util.Log;

import com.beldario.cityguides.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Gives the signed-in Firebase user's id and logs analytics events for the whole app.
 */
public class FirebaseUtil {

    private static final String TAG = "FirebaseUtil";

    /**
     * The uid of the signed-in user, or null when nobody is signed in.
     */
    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public void logEvent(String event, Bundle params) {
        Log.d(TAG, "logEvent " + event);
        FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent(event, params);
    }
}
