package com.beldario.cityguides;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The application: keeps its own instance for the helpers that are called without a Context
 * (PrefsIoUtil, FirebaseUtil, AllInOne, FlurryUtil).
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    private static MyApplication instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, "onCreate");
    }
}
