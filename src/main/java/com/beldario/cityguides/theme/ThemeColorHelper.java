package com.beldario.cityguides.theme;

import android.content.Context;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.utils.ColorsManager;

/**
 * Gives the theme colour of the invitation screens: the same stored title colour that
 * ColorsManager reads.
 */
public class ThemeColorHelper {

    private static final String TAG = "ThemeColorHelper";
    private final Context context;

    public ThemeColorHelper(Context context) {
        this.context = context;
    }

    public int getThemeColor(MyPreferencesManager myPreferencesManager) {
        return new ColorsManager(context).getTitleColor(myPreferencesManager);
    }
}
