/*
 * Shows the progress of a system download on screen by polling DownloadManager from a background
 * thread once a second. startProgress looks up the download id stored in preferences for the given
 * object type and reads its byte counts and status. It then posts the percentage to the optional
 * bar, text and button on the UI thread. The shared downloading flag ends the loop; stopProgress
 * clears it, as do a finished or failed status and a missing download row.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides.menu.DownloadButton;

public class ProgressManager {
    Activity activity;
    final String LOG_TAG = "ShowProgress";
    /**
     * Volatile so a change made on one thread is seen by the polling thread at its next check.
     */
    public volatile boolean downloading = false;
    MyPreferencesManager myPreferencesManager;
    DownloadManager dm;

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

/**
 * The loop sees the cleared flag only after its current one-second sleep and poll finish.
 */
public void stopProgress(){
    downloading=false;
}

    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button,int objectType) {


        new Thread(new Runnable() {

            @Override
            public void run() {
                downloading = true;

                while (downloading) {

                    SystemClock.sleep(1000);

                    DownloadManager.Query q = new DownloadManager.Query();

                    // Re-read on every pass, so the loop follows whatever id is stored for this
                    // type at that moment.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    q.setFilterById(enqueue);

                    Cursor cursor = dm.query(q);
                    if (cursor.moveToFirst()) {
                        long bytes_downloaded = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytes_total = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // This pass still posts its update and closes the cursor before the loop
                        // ends.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // Example: 2,500,000 of 10,000,000 bytes gives 25; an unknown total of -1
                        // or a total of 0 gives 0, which avoids dividing by zero.
                        int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;

                        final int finalDl_progress = dl_progress;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once every byte has arrived the views are not touched, so they
                                // keep the last partial value.
                                if (button != null && bytes_downloaded != bytes_total) {
                                    button.setType("cancel", finalDl_progress);
                                }
                                if (progressBar != null && bytes_downloaded != bytes_total)
                                    progressBar.setProgress(finalDl_progress);
                                if (textProgress != null && bytes_downloaded != bytes_total)
                                    textProgress.setText(finalDl_progress + "%");
                            }
                        });

                    } else {
                        // No row for the stored id stops polling.
                        downloading = false;
                    }
                    cursor.close();
                }

            }
        }).start();

    }

    // 0 - vector maps, 1 - raster maps, anything else - database
    private long getEnqueue(int objectType) {
        // A key that was never saved reads as 0 through loadLongPreferences.
        long enqueue=0;
        if(objectType==0){
            enqueue= myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        }else if(objectType==1){
            enqueue= myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        }else {
            enqueue= myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
        return enqueue;
    }
}
