package com.beldario.cityguides.utils;

import android.content.Context;
import android.util.Log;

import com.beldario.cityguides.helper.MyPreferencesManager;

/**
 * Gives the guide's title colour (stored as an int colour under TITLE_COLOR_PREF by whoever
 * parses the main JSON; 0 when not set yet).
 */
public class ColorsManager {

    private static final String TAG = "ColorsManager";
    public static final String TITLE_COLOR_PREF = "title_color";
    public ColorsManager(Context context) {
        Log.d(TAG, "ColorsManager for " + context.getClass().getSimpleName());
    }

    public int getTitleColor(MyPreferencesManager myPreferencesManager) {
        int color = myPreferencesManager.loadIntPreferences(TITLE_COLOR_PREF);
        Log.d(TAG, "title color " + Integer.toHexString(color));
        return color;
    }
}
