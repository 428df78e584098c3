/*
 * Runs on the IntentService worker thread. It reads the extra "mapFileName" and opens "<name>.zip"
 * in the Helper's folder. Each entry is handed to UnZipHelper.unzipEntry with that same folder as
 * the target. Then the archive is deleted and both finished actions are broadcast. An IOException
 * or RuntimeException anywhere in the unzip is logged and ends the work, so the archive is kept
 * and neither broadcast goes out.
 */
package com.beldario.cityguides.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.UnZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded offline map "<mapFileName>.zip" of the app's files folder there (giving
 * "<mapFileName>-gh/" with the .map file and the routing graph), deletes the archive and sends
 * the "download finished" broadcasts that UnzipReceiver listens for.
 */
public class UnZipService extends IntentService {

    private static final String TAG = "UnZipService";
    static final String ACTION_SUPERMAP_FINISHED = "com.beldario.supermap.downloadfinished";
    static final String ACTION_ROUTING_FINISHED = "com.beldario.routing.downloadfinished";

    public UnZipService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String mapFileName = intent == null ? null : intent.getStringExtra("mapFileName");
        // A missing intent or a missing extra ends the work with no file touched and no broadcast.
        if (mapFileName == null) {
            return;
        }
        File folder = new File(new Helper(this).getMobotexFolder());
        File zip = new File(folder, mapFileName + ".zip");
        Log.d(TAG, "unzip " + zip);
        try {
            unzip(zip, folder);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "unzip failed", e);
            return;
        }
        // Deletion and the broadcasts happen only after every entry was handed out without an
        // exception.
        zip.delete();
        sendBroadcast(new Intent(ACTION_SUPERMAP_FINISHED));
        sendBroadcast(new Intent(ACTION_ROUTING_FINISHED));
    }

    private static void unzip(File zip, File folder) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                UnZipHelper.unzipEntry(zipFile, e.nextElement(), folder.getPath());
            }
        } finally {
            // Closing in finally releases the archive even when an entry throws, before the
            // caller's catch logs it.
            zipFile.close();
        }
    }
}
