package com.beldario.cityguides.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.cityguides.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the store page of the all-in-one city guides app (the PopUpItem "open in store all in
 * one" target), noting where the user came from.
 */
public class AllInOne {

    private static final String TAG = "AllInOne";
    public static final String PACKAGE = "com.beldario.cityguides";

    public static void openInAppStore(String source) {
        Log.d(TAG, "openInAppStore from " + source);
        Map<String, String> params = new HashMap<>();
        params.put("from", source);
        FlurryUtil.logEvent("all in one", params);

        Context context = MyApplication.getInstance();
        try {
            context.startActivity(storeIntent("market://details?id=" + PACKAGE));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent("http://play.google.com/store/apps/details?id=" + PACKAGE));
        }
    }

    private static Intent storeIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
