/*
 * Listens for DownloadManager broadcasts about the database download and reports each outcome to
 * analytics. On completion it looks up the download row by the id from
 * downloadHelper.getEnqueue(2). Success starts CopyDatabaseService with the new and old hashes;
 * failure logs the status code and hands the error to the activity. The receiver unregisters
 * itself after success, and after failure only when the activity is a StartActivity.
 */
package com.beldario.cityguides.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class StartDownloadReceiver extends BroadcastReceiver {

    final String LOG_TAG = "StartDownloadReceiver";

    DownloadHelper downloadHelper;
    MyPreferencesManager myPreferencesManager;
    /**
     * Both default to empty and are passed as extras when the copy service starts, so the setters
     * must run before the download completes.
     */
    private String newHash = "", oldHash = "";
    Activity activity;

    /**
     * Leaves downloadHelper, the preferences manager and the activity unset; only the
     * three-argument constructor supplies them.
     */
    public StartDownloadReceiver() {
        super();
    }

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager myPreferencesManager) {
        super();
        this.downloadHelper = downloadHelper;
        this.myPreferencesManager = myPreferencesManager;
        this.activity = activity;
    }

    public void setNewHash(String hash) {
        newHash = hash;
    }

    public void setOldHash(String hash) {
        oldHash = hash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            sendEvent( "start", "db updater", "finish download action is COMPLETE");

            Cursor cursor = getCursor();
            // No row for the id means DownloadManager has no record of that download. This is
            // logged and the receiver stays registered.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                if(DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    Log.d(LOG_TAG, "Все успешно скачали");
                    sendEvent( "start", "db updater", "finish download success");
                    startCopyService();
                    // Unregistering stops later completion broadcasts from starting the copy
                    // service again.
                    activity.unregisterReceiver(this);

                } else {
                    errorFound(cursor, columnIndex);
                }
            } else {
                sendEvent( "start", "db updater", "cursor is null");
            }
            // Closed on every path through the completion block.
            cursor.close();

        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d("StartDownloadReceiver", "ACTION_NOTIFICATION_CLICKED");
        }
    }

    private Cursor getCursor() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(2));
        return downloadHelper.getDownloadManager().query(query);
    }

    private void startCopyService() {
        Intent intent = new Intent(activity, CopyDatabaseService.class);
        intent.putExtra("newHash", newHash);
        intent.putExtra("oldHash", oldHash);
        activity.startService(intent);
    }

    private void errorFound(Cursor cursor, int columnIndex) {
        sendEvent( "start", "db updater", "finish download with error");
        sendEventWithDetails(cursor, columnIndex); //ошибка обработана
        installationDbErrorFound();
    }

    private void installationDbErrorFound() {
        // Any exception is turned into an analytics error event instead of being thrown, for
        // example unregisterReceiver rejecting a receiver that is not registered.
        try {
            if(activity instanceof StartActivity) {
                ((StartActivity)activity).installationDbErrorFound("Receiver");
                activity.unregisterReceiver(this);
            }
        } catch(Exception e) {
            sendEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    private void sendEventWithDetails(Cursor cursor, int columnIndex) {
        try {
            // The text carries the raw status plus model, manufacturer and product, e.g. "finish
            // download with error=16, device name= X(YZ)" for STATUS_FAILED on model X,
            // manufacturer Y, product Z.
            sendEvent("start", "db updater", "finish download with error=" + cursor.getInt(columnIndex) + ", device name= " + Build.MODEL+"("+ Build.MANUFACTURER + Build.PRODUCT+")");
        } catch (Exception e) {
            sendEvent( "errors", "start download receiver", "sendEventWithDetails");
        }
    }

    ///FLURRY
    public void sendEvent(String section, String cEvent, String oEvent) {
        // A null or empty detail is logged as "load", so each call sends exactly one pair under
        // section.
        if(oEvent == null || oEvent.isEmpty()) oEvent = "load";

        Map<String, String> loginMap = new HashMap<>();
        loginMap.put(cEvent, oEvent);
        FlurryUtil.logEvent(section, loginMap);
    }
}
