package com.evrotro.hotels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

/**
 * The two members of com.beldario.cityguides.helper.Helper that the hotel screens use (dp to
 * pixels, the connection check), under the name they import. That class compiles only with the
 * guide's activity cycle; once it does, HotelSuperActivity imports it and this file goes.
 */
public class Helper {

    private static final String TAG = "Helper";
    private Context context;

    public Helper(Context context) {
        this.context = context;
    }

    public float dipToPixel(float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    /** True for a connected Wi-Fi or mobile network, as the guide's check. */
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected()
                && (netInfo.getType() == ConnectivityManager.TYPE_WIFI
                || netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
