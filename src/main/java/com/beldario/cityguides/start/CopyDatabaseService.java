/*
 * Runs on the IntentService worker thread. onHandleIntent finds the newest successful
 * DownloadManager entry whose URI equals the guide's SQLite URL and copies it to the guide's
 * database path. It then stores the new hash, clears is_db_need_update and restarts MainActivity
 * in a fresh task. If no download is found or the copy fails, it logs and returns early, so no
 * preference changes and no screen opens.
 */
package com.beldario.cityguides.start;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Installs a downloaded guide database: copies the newest successful download of the guide's
 * SQLite URL to the guide's database file, stores its hash (extra "newHash"), clears the update
 * flag and opens the main screen.
 */
public class CopyDatabaseService extends IntentService {
    private static final String TAG = "CopyDatabaseService";

    public CopyDatabaseService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String newHash = intent.getStringExtra("newHash");
        String oldHash = intent.getStringExtra("oldHash");
        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        // null when no successful download matches, which ends the work with nothing changed.
        File downloaded = findDownload(settings.getSqliteUrl(this));
        if (downloaded == null) {
            Log.e(TAG, "no downloaded database");
            return;
        }
        File target = new File(settings.getDbFileName(this, appId, ""));
        try {
            // If the download already landed on the database path, the copy onto itself is
            // skipped.
            if (!downloaded.equals(target)) {
                FileUtils.copyFile(downloaded, target);
            }
        } catch (Exception e) {
            Log.e(TAG, "copy failed: " + e);
            return;
        }
        MyPreferencesManager manager = new MyPreferencesManager(this);
        // A null or empty newHash keeps the hash that was stored before.
        if (newHash != null && !newHash.isEmpty()) {
            manager.saveStringPreferences("sqlite_hash_" + appId, newHash);
        }
        manager.saveIntPreferences("is_db_need_update", 0);
        Intent main = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service; CLEAR_TASK drops the old back
        // stack, so MainActivity starts alone.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        main.putExtra("map_trigger", "offline_map");
        // A missing or empty oldHash is sent as a first install, otherwise as an update.
        main.putExtra(oldHash == null || oldHash.isEmpty() ? "is_new_from_start" : "is_old_from_start", true);
        startActivity(main);
    }

    /**
     * Keeps the highest id among successful downloads whose URI equals url and that have a local
     * file. For example, if ids 4 and 9 both match, the file of 9 is returned.
     */
    private File findDownload(String url) {
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));
        File found = null;
        long foundId = -1;
        try {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (url.equals(uri) && local != null && id > foundId) {
                    foundId = id;
                    found = new File(Uri.parse(local).getPath());
                }
            }
        } finally {
            // The cursor is closed even if a column lookup throws.
            if (cursor != null) cursor.close();
        }
        return found;
    }
}
