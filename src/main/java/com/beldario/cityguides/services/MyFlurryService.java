/*
 * Started service (binding returns null) that, when the stored A/B-test flag is on, starts a
 * Flurry session with itself as listener and fills eventParams with the stored TLKIT status and
 * whether Engine reports itself initialized; onSessionStarted then sends those as the tlkit event.
 * With the flag off nothing is built or logged.
 */
package com.beldario.cityguides.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.beldario.cityguides.activities.PreferenceKeys;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.mivaren.context.Engine;

import java.util.HashMap;
import java.util.Map;

public class MyFlurryService extends Service implements FlurryAgentListener {
    private static String TAG = "FlurryService";
    /**
     * Shared between onStartCommand and the session callback; the values are put after build
     * returns, into the same map the callback later sends.
     */
    private Map<String, String> eventParams = new HashMap<String, String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSessionStarted() {
        Log.d(TAG, "onSessionStarted");
        FlurryAgent.logEvent("tlkit", eventParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        boolean isAbTest = preferencesManager.loadBooleanPreferences(PreferenceKeys.IS_AB_TEST);
        Log.d(TAG, "isAbTest: " + isAbTest);

        if (isAbTest) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withListener(this)
                    .build(this, "YOUR_FLURRY_API_KEY");

            boolean status = preferencesManager.loadBooleanPreferences(PreferenceKeys.TLKIT_STATUS);
            eventParams.put("status", String.valueOf(status));

            boolean initialized = Engine.IsInitialized();
            eventParams.put("engine_initialized", String.valueOf(initialized));
        }

        // Not restarted by the system if its process is killed.
        return START_NOT_STICKY;
    }
}
