/*
 * Handles DownloadManager broadcasts for a vector map file. On a completion broadcast it reads the
 * status of the first id held by DownloadHelper. On success it logs Flurry events, marks the
 * SettingsActivity button as "delete", starts UnZipService with mapFileName and unregisters itself
 * from the application context. onReceive uses activity and downloadHelper, which only the
 * three-argument constructor sets.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {

    final String LOG_TAG = "MapForgeReceiver";
    DownloadHelper downloadHelper;
    String mapFileName;
    Activity activity;

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper,
                                    String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    /**
     * Leaves every field null, so a completion broadcast received through this instance fails at
     * downloadHelper.
     */
    public MapForgeDownloadReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");

            DownloadManager.Query query = new DownloadManager.Query();

            // Only the id stored at index 0 is queried.
            long enqueue = downloadHelper.getEnqueue(0);
            Log.d(LOG_TAG, "enqueue= " + enqueue);

            query.setFilterById(enqueue);

            Cursor cursor = downloadHelper.getDownloadManager().query(query);

            // moveToFirst is false when no row matches the id; that case is logged as "cursor is
            // null".
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);
                int status = cursor.getInt(columnIndex);
                cursor.close();

                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    {
                        Map<String, String> log = new HashMap<>();
                        log.put("vector", "end download success");
                        FlurryUtil.logEvent("map", log);
                    }

                    // The button is updated only when the owning activity is a SettingsActivity
                    // that has the button; 100 is passed with "delete".
                    if (this.activity instanceof SettingsActivity) {
                        SettingsActivity activity = ((SettingsActivity) this.activity);
                     if (activity.vectorDownloadButton != null) {
                            activity.vectorDownloadButton.setType("delete", 100);
                        }
                    }

                    {
                        Map<String, String> log = new HashMap<>();
                        log.put("vector", "start unzip through service");
                        FlurryUtil.logEvent("map", log);
                    }

                    Intent intentService = new Intent(activity, UnZipService.class);
                    intentService.putExtra("mapFileName", mapFileName);
                    activity.startService(intentService);
                    // Unregistration happens only after a successful download, so after a failed
                    // one the receiver stays registered and handles later broadcasts.
                    activity.getApplicationContext().unregisterReceiver(this);

                } else {
                    {
                        Map<String, String> log = new HashMap<>();
                        log.put("vector", "end download with error");
                        FlurryUtil.logEvent("map", log);
                    }
                }
            } else {
                cursor.close();
                Map<String, String> log = new HashMap<>();
                log.put("vector", "end download, cursor is null");
                FlurryUtil.logEvent("map", log);
            }

        }
        // A notification click is only logged.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");

        }

    }
}
