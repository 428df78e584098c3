package com.beldario.cityguides.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides.menu.DownloadButton;

import java.io.File;

/**
 * Queues the city database (into the app's external files folder) and offline-map (into the maps
 * folder) downloads with DownloadManager, keeps their ids under the keys ProgressManager reads (0
 * vector map, 1 raster map, other database) and mirrors their progress into the given views.
 */
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    public static final String SQLITE_FILE = "download.sqlite";
    public boolean downloading = false;
    private final Activity activity;
    private final MyPreferencesManager myPreferencesManager;
    private final DownloadManager downloadManager;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        myPreferencesManager = new MyPreferencesManager(activity);
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Queues the city database; IllegalStateException when external storage is unavailable.
     */
    public void startDownloadSQLite(String url) throws IllegalStateException {
        beginDownload(0, url, SQLITE_FILE, 2, true);
    }

    /**
     * Queues url into fileName and stores the id for the type.
     */
    public void beginDownload(float size, String url, String fileName, int type, boolean showNotification) {
        Log.d(TAG, "beginDownload " + url + " (" + size + ") -> " + fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (type == 0) {
            // the offline map goes where UnZipService and UnZipHelper unzip it
            request.setDestinationUri(Uri.fromFile(new File(new Helper(activity).getMobotexFolder(), fileName)));
        } else {
            request.setDestinationInExternalFilesDir(activity, null, fileName);
        }
        request.setNotificationVisibility(showNotification
                ? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_HIDDEN);
        myPreferencesManager.saveLongPreferences(getKey(type), downloadManager.enqueue(request));
    }

    public void stopDownload(int type) {
        long enqueue = getEnqueue(type);
        Log.d(TAG, "stopDownload " + enqueue);
        downloadManager.remove(enqueue);
        downloading = false;
    }

    public long getEnqueue(int type) {
        return myPreferencesManager.loadLongPreferences(getKey(type));
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Polls the download of the type once a second until it ends or downloading is cleared, and
     * shows the percentage in the views that are not null.
     */
    public Thread showProgress(final ProgressBar progressBar, final TextView textView,
                               final DownloadButton button, final int type) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloading = true;
                while (downloading) {
                    SystemClock.sleep(1000);
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(getEnqueue(type)));
                    if (cursor == null) {
                        break;
                    }
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    cursor.close();
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }
                    final int progress = total > 0 ? (int) (done * 100L / total) : 0;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (button != null) button.setType("cancel", progress);
                            if (progressBar != null) progressBar.setProgress(progress);
                            if (textView != null) textView.setText(progress + "%");
                        }
                    });
                }
                downloading = false;
            }
        });
        thread.start();
        return thread;
    }

    private static String getKey(int type) {
        if (type == 0) return "download_helper_enqueue_vector";
        if (type == 1) return "download_helper_enqueue_raster";
        return "download_helper_enqueue_db";
    }
}
