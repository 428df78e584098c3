/*
 * Wraps the default SharedPreferences of the application context. Each getInstance call builds a
 * new wrapper. putInt saves with apply, so the disk write happens asynchronously while later reads
 * already see the new value.
 */
package com.beldario.cityguides.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Int preferences of the app's default preference file, as Monitoring keeps its state.
 */
public class Preferences {
    private static final String TAG = "Preferences";
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
