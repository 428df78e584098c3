package com.evrotro.hotels;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Gives the colours of the hotel screens from their resources.
 */
public class ColorsManager {

    private static final String TAG = "ColorsManager";
    private Context context;

    public ColorsManager(Context context) {
        this.context = context;
    }

    public int getColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
