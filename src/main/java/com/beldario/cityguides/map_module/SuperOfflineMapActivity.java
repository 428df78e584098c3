/*
 * Adds offline map download on top of the map screen design. startDownload registers a receiver
 * for download events and asks DownloadHelper to fetch the map archive, with the URL, size and
 * file name all read from preferences. isNeedDownloadOfflineMap checks whether the map file is
 * already on disk, and onPause clears the helper's downloading flag. The helper is created in
 * onCreate, so the download methods need it to have run.
 */
package com.beldario.cityguides.map_module;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.util.Log;

import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.Helper;

import java.io.File;

public abstract class SuperOfflineMapActivity extends SuperDesignMapActivity {

    private static final String TAG = "SuperOfflineMapActivity";

    private DownloadHelper downloadHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadHelper = new DownloadHelper(this);
    }

    public void stopDownload() {
        downloadHelper.stopDownload(0);
    }

    /**
     * Each call registers a new receiver on the application context, so it stays registered beyond
     * this activity and gets both download-complete and notification-click broadcasts.
     */
    public void startDownload() {
        Log.d(TAG, "startDownload");

        // get the file name
        String zipFileName = getMapFileName();
        // register broadcast to know when download finished
        MapForgeDownloadReceiver mapForgeDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, zipFileName);

        // Creates a new intent filter
        IntentFilter intentFilter = new IntentFilter();
        // Sets the filter's action to DOWNLOAD_COMPLETE
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Sets the filter's action to DOWNLOAD_NOTIFICATION_CLICKED
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // make a instance of receiver for download
        getApplicationContext().registerReceiver(mapForgeDownloadReceiver, intentFilter);

        // begin download
        // we using v3 version of map
        downloadHelper.beginDownload(getMapDataSize(), getMapV3Url(), zipFileName + ".zip", 0, true);

    }

    public CountingIdlingResource getEspressoIdlingResourceForMainActivity() {
        return espressoTestIdlingResource;
    }

    /**
     * Counting idling resource named "Download", handed to Espresso tests through the getter
     * above.
     */
    public CountingIdlingResource espressoTestIdlingResource =
            new CountingIdlingResource("Download");

    protected boolean isNeedDownloadOfflineMap() {
        Log.d(TAG, "isNeedDownloadOfflineMap");
        // The name comes from preferences; an empty name always counts as needing a download,
        // whatever the file check finds.
        String mapName = getMapFileName();
        File offlineMapFileFile = getMapFile(mapName);
        // no offline map file yet, or no map name set
        return !offlineMapFileFile.exists() || mapName.equals("");
    }

    private String getMapV3Url() {
        // Derives the v3 archive URL from the stored one, so ".../city.zip" becomes
        // ".../city-v3.zip"; replace changes every ".zip" in the string.
        return myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v3.zip");
    }

    protected float getMapDataSize() {
        // A missing, empty or unparseable size gives 0, while "12.5" gives 12.5.
        String mapDataSizeString = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float result = 0;
        if (mapDataSizeString != null && !mapDataSizeString.equals("")) {
            try {
                result = Float.parseFloat(mapDataSizeString);
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }

    /**
     * replace removes every ".zip" in the stored name, not only a trailing one.
     */
    protected String getMapFileName() {
        // "city.zip" gives "city".
        return myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
    }

    public File getMapFile(String fileName) {
        // The map file sits in a folder named after the map with "-gh" added: for "city" it is
        // "city-gh/city.map" under the folder from getMobotexFolder.
        return new File(new Helper(this).getMobotexFolder() + fileName + "-gh/", fileName +
                ".map");
    }

    abstract public void replaceFragment();

    @Override
    public void onPause() {
        super.onPause();
        // Clears the helper's downloading flag on every pause; the download itself is not stopped
        // here.
        downloadHelper.downloading = false;
    }
}
