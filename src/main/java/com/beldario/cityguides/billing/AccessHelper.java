package com.beldario.cityguides.billing;

import android.content.Context;
import android.util.Log;

import com.beldario.cityguides.helper.MyPreferencesManager;

import java.io.File;
import java.io.IOException;

/**
 * The offline-map trial: a user without the offline-map purchase gets FREE_OPENS offline opens;
 * after that the offline map is blocked, and a marker file keeps it blocked even when the
 * counter preference is lost.
 */
public class AccessHelper {

    private static final String TAG = "AccessHelper";
    public static final int FREE_OPENS = 5;
    private static final String PREMIUM_PREF = "offline_map_access";
    private static final String COUNTER_PREF = "offline_map_trial_counter";
    private static final String BLOCK_FILE = ".offline_map_trial";

    /**
     * True while the user has not bought offline-map access.
     */
    public boolean isNeedShowBuyAlert(MyPreferencesManager myPreferencesManager) {
        return myPreferencesManager.loadIntPreferences(PREMIUM_PREF) != 1;
    }

    /**
     * Counts one offline open and returns how many opens came before it (0 on the first).
     */
    public int addCounter(MyPreferencesManager myPreferencesManager) {
        int count = myPreferencesManager.loadIntPreferences(COUNTER_PREF);
        myPreferencesManager.saveIntPreferences(COUNTER_PREF, count + 1);
        Log.d(TAG, "offline opens before this one: " + count);
        return count;
    }

    /**
     * True when the trial is used up: the counter passed FREE_OPENS (this writes the marker file)
     * or the marker file was written before.
     */
    public boolean isAccessBlockThroughFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        File blockFile = new File(dir != null ? dir : context.getFilesDir(), BLOCK_FILE);
        if (!blockFile.exists()
                && new MyPreferencesManager(context).loadIntPreferences(COUNTER_PREF) > FREE_OPENS) {
            try {
                blockFile.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, "cannot write " + blockFile + ": " + e.getMessage());
            }
        }
        return blockFile.exists();
    }

    /**
     * True when routing on the offline map is closed: not bought and the trial used up.
     */
    public boolean isAccessDenied(Context context, MyPreferencesManager myPreferencesManager) {
        return isNeedShowBuyAlert(myPreferencesManager)
                && (myPreferencesManager.loadIntPreferences(COUNTER_PREF) >= FREE_OPENS
                || isAccessBlockThroughFile(context));
    }
}
