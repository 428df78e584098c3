/*
 * Broadcast receiver that only writes a debug log line for each broadcast it gets; neither the
 * context nor the intent is read.
 */
package com.beldario.cityguides.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TrackerReceiver extends BroadcastReceiver {
    private static final String TAG = "TrackerReceiver";

    public TrackerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
    }
}
