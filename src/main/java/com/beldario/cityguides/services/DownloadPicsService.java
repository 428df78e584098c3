/*
 * Downloads and extracts two picture archives for the current app id on the IntentService worker
 * thread. A per-app boolean preference records that both archives were fetched and unpacked; it is
 * checked first and set only when both steps succeed, so any failure leaves it unset and the next
 * start repeats both archives. Each archive is streamed to a file in the per-app pics folder,
 * unpacked beside it with entries kept inside that folder, then deleted. Other methods build lists
 * of restaurant pictures missing from disk, save such lists over HTTP, and read attraction rows
 * from the markers database, preferring the current language over English.
 */
package com.beldario.cityguides.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.cityguides.database.DbManager;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.LangHelper;
import com.beldario.cityguides.helper.LogUtils;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.MarkersHelper;
import com.beldario.cityguides.objects.MyPic;
import com.beldario.cityguides.objects.Restaurant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.IOUtils;

public class DownloadPicsService extends IntentService {

    private static final String TAG = "DownloadPicsService";
    /**
     * The app id is appended to this prefix, so each app id keeps its own done flag.
     */
    private static final String ALL_PICS_LOADED_PREF = "all_pics_loaded_pref_";
    /**
     * getRandomSmallPic picks from this list and returns null while it is empty.
     */
    private ArrayList<MyPic> smallPics = new ArrayList<>();

    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Only the null check uses the intent; its extras are never read.
        if(intent == null){
            return;
        }

        MyPreferencesManager prefs = new MyPreferencesManager(this);

        String appId = getAppId();

        boolean isLoaded = isPicsLoaded(appId, prefs);
        if(isLoaded){
            Log.d(TAG, "All pics already loaded");
            return;
        }

        File path = getPicDirectory(appId);

        // If the folder cannot be created, opening the zip file in downloadPics throws an
        // IOException and that download reports failure.
        if (!path.exists()) {
            path.mkdirs();
        }

        File zipFile = new File(path, "204.zip");
        String zipPath = "http://files.example/files/archimg/" + appId + "/204.zip";
        // The second archive is fetched whatever happened to the first; isSuccess holds the
        // combined download and unzip result of the first.
        boolean isSuccess = downloadPics(zipPath, zipFile);
        if (isSuccess) {
            isSuccess = unzip(zipFile, path.getAbsolutePath());
        }

        zipFile = new File(path, "690.zip");
        zipPath = "http://files.example/files/archimg/" + appId + "/690.zip";
        boolean isSuccess690 = downloadPics(zipPath, zipFile);
        if (isSuccess690) {
            isSuccess690 = unzip(zipFile, path.getAbsolutePath());
        }

        // Files already extracted stay on disk when either archive fails, and are overwritten when
        // the archives are unpacked again.
        if (isSuccess && isSuccess690) {
            Log.d(TAG, "All pics downloaded");
            prefs.saveBooleanPreferences(ALL_PICS_LOADED_PREF + appId, true);
        }
    }

    public String getAppId() {
        String appId = new Settings().getAppId(this);

        return appId;
    }

    private File getPicDirectory(String appId) {
        // Same per-app pics folder that addNoMediaFile writes into.
        return new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/");
    }

    public boolean isPicsLoaded(String appId, MyPreferencesManager prefs) {
        return prefs.loadBooleanPreferences(ALL_PICS_LOADED_PREF + appId);
    }

    /**
     * Returns false on a non-2xx status or any IOException, and true once the whole body is
     * written to the file; connect, read and write each time out after seven seconds.
     */
    private boolean downloadPics(String path, File file) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(7, TimeUnit.SECONDS)
                .readTimeout(7, TimeUnit.SECONDS)
                .writeTimeout(7, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(path)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e(TAG, "Download error. Response not success.");
                // The body is closed so the connection is released before returning.
                response.body().close();
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Download error: " + e);
            return false;
        }

        int count;
        long total = 0;
        try {
            ResponseBody responseBody = response.body();
            // Used only for progress: for example, with 81920 bytes expected, the first 8192-byte
            // read gives 8192 * 100 / 81920 = 10.
            long fileSize = responseBody.contentLength();
            BufferedSource source = responseBody.source();
            BufferedSink sink = Okio.buffer(Okio.sink(file));

            try {
                Buffer sinkBuffer = sink.buffer();
                // Each read moves up to 8192 bytes into the sink's own buffer and emit pushes them
                // to the file; read returns -1 at the end of the body.
                while ((count = (int) source.read(sinkBuffer, 8192)) != -1) {
                    sink.emit();
                    total += count;
                    int progress = (int) (total * 100 / fileSize);
                    publishProgress(progress);
                }

                sink.flush();
            } finally {
                // Both ends close even when a read fails; a partial file can then remain and false
                // is returned.
                sink.close();
                source.close();
            }

        } catch (IOException e) {
            Log.e(TAG, "Download error: " + e);
            return false;
        }
        return true;
    }

    /**
     * Extracts every entry into path. On any exception it shows a toast, keeps the zip and returns
     * false; otherwise it returns the result of deleting the zip, so a failed delete also counts
     * as failure.
     */
    private boolean unzip(File file, String path) {
        try {
            ZipFile zipFile = new ZipFile(file);
            try {
                int filesCount = zipFile.size();
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    unzipEntry(zipFile, entry, path);
                    int extractedPercent = 100 / filesCount;
                }
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Unzip error (IOException)", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "IOException:" + e);
            return false;
        } catch (Exception e) {
            Toast.makeText(this, "Unzip error (Exception)", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Exception: " + e);
            return false;
        }
        return file.delete();
    }

    /**
     * Directory entries only create their folder; file entries get their parent folder created and
     * are copied in full, replacing any existing file of that name.
     */
    private static void unzipEntry(ZipFile zipfile, ZipEntry entry, String parentPath) throws IOException {
        if (entry.isDirectory()) {
            File file = new File(parentPath, entry.getName());
            // The check comes before any folder is created, so a bad name creates nothing.
            checkInsideParent(file, parentPath);
            if (!file.exists()) {
                createDir(file);
            }
            return;
        }
        File outFile = new File(parentPath, entry.getName());
        checkInsideParent(outFile, parentPath);
        if (!outFile.getParentFile().exists()) {
            createDir(outFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile));

            try {
                IOUtils.copy(inputStream, outputStream);
                LogUtils.debug(TAG, "unzip: " + outFile.getAbsolutePath());
            } finally {
                // Both streams close even when the copy or opening the output file throws.
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    // Rejects entries whose names point outside the target folder (e.g. "../")
    private static void checkInsideParent(File file, String parentPath) throws IOException {
        // The separator is appended so a sibling folder does not pass: with parent "/x/pics/ab",
        // the path "/x/pics/ab2/f.jpg" fails the check against "/x/pics/ab/".
        String parent = new File(parentPath).getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(parent)) {
            throw new IOException("Bad zip entry " + file);
        }
    }

    /**
     * mkdirs also returns false for a folder that already exists, which is why callers check
     * exists() before calling this.
     */
    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Progress is only logged.
     */
    private void publishProgress(int progress) {
        LogUtils.debug(TAG, "progress: " + progress);
    }

    /**
     * A new Random is made on each call to pick an index in the range 0 to size - 1.
     */
    public MyPic getRandomSmallPic() {
        if (smallPics != null && smallPics.size() > 0) {
            return smallPics.get(new Random().nextInt(smallPics.size()));
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list unless the app's database version is at least 10; otherwise it returns
     * one MyPic per restaurant whose rest_<serverId>.jpg file is not yet in folder, with the URL
     * built from the same server id.
     */
    private ArrayList<MyPic> getRestPics(String appId, File folder) {
        ArrayList<MyPic> result = new ArrayList<>();
        MarkersHelper markersHelper = new MarkersHelper(this);
        Settings settings = new Settings();
        String dbName = settings.getDbFileName(this, appId, TAG);

        //Check db version
        Helper helper = new Helper(this);
        if (helper.getDbVersion(dbName) >= 10) {
            ArrayList<Restaurant> markers = markersHelper.getRestaurants(appId);

            for (int i = 0; i < markers.size(); i++) {
                Restaurant marker = markers.get(i);
                String iconUrl = "http://files.example/files/imgfor/" + appId + "/" + marker.getServerId() + ".jpg";
                File file = new File(folder, "rest_" + marker.getServerId() + ".jpg");
                if (!file.exists()) {
                    MyPic pic = new MyPic(iconUrl, file);
                    result.add(pic);
                }
            }
        }
        return result;
    }

    /**
     * Skips pictures with an empty URL or an existing file, and skips non-2xx responses. The first
     * IOException stops the loop and returns false, but files already saved stay on disk.
     */
    public boolean savePics(ArrayList<MyPic> pics) {
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        for (MyPic pic : pics) {
            try {
                if (!pic.url.isEmpty() && !pic.file.exists()) {
                    com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                            .url(pic.url)
                            .build();
                    com.squareup.okhttp.Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        continue;
                    }
                    BufferedSink sink = Okio.buffer(Okio.sink(pic.file));

                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        // The file is closed before the body, and both close even if writeAll
                        // throws.
                        sink.close();
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when no map id is found. Otherwise it selects the map's rows in the current
     * language or English, ordered by id, then keeps every current-language row first and appends
     * each row whose server_id has no current-language row. For example, with lang "de", server 5
     * having de and en rows and server 7 only en: the de row of 5 comes first, then the en row of
     * 7, and the en row of 5 is dropped.
     */
    public SparseArray<HashMap<String, String>> getAttractionsData(String appId, Context context) {
        Settings settings = new Settings();
        String dbName = settings.getDbFileName(context, appId, TAG);
        DbManager markers = new MarkersTable(context, dbName);
        Helper helper = new Helper(context);
        String lang = helper.getLang(new LangHelper(new MyPreferencesManager(this)));
        String[] fields = new String[]{"icon_url", "server_id", "lang"};
        String mapId = getMapId(dbName);
        if (mapId.isEmpty()) {
            return null;
        }
        SparseArray<HashMap<String, String>> allRows = markers.select(
                fields,
                "map_id=? AND (lang=? OR lang=?)",
                new String[]{mapId, lang, "en"},
                null, null, "id", null);
        // The database closes before the loops, which only use the rows already loaded.
        markers.closeDatabase();

        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        HashSet<String> usedServerIds = new HashSet<>();

        // Rows are looked up by keys 0 to size() - 1, so this relies on select keying them that
        // way; put(rows.size(), …) keeps the result keyed 0, 1, 2 and so on.
        for (int i = 0; i < allRows.size(); i++) {
            HashMap<String, String> row = allRows.get(i);
            if (row.get("lang").equals(lang)) {
                usedServerIds.add(row.get("server_id"));
                rows.put(rows.size(), row);
            }
        }
        // When lang is "en", every row's id is already in usedServerIds, so this pass adds
        // nothing.
        for (int i = 0; i < allRows.size(); i++) {
            HashMap<String, String> row = allRows.get(i);
            if (!usedServerIds.contains(row.get("server_id"))) {
                rows.put(rows.size(), row);
            }
        }
        return rows;
    }

    /**
     * Returns the map_id of the first row whose type_id is "4", or an empty string when there is
     * none, which getAttractionsData treats as no data.
     */
    private String getMapId(String dbName) {
        MapList mapList = new MapList(this, dbName);
        SparseArray<HashMap<String, String>> mapsRow = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{"4"});
        mapList.closeDatabase();
        if (mapsRow.size() > 0) {
            return mapsRow.get(0).get("map_id");
        }
        return "";
    }

    /**
     * Writes an empty .nomedia file into the per-app pics folder if it is missing; Android's media
     * scanner skips folders that contain one. A write failure is only logged.
     */
    private void addNoMediaFile(String appId) {
        Log.d(TAG, "addNoMediaFile");
        File noMedia = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/.nomedia");
        if (!noMedia.exists()) {
            Log.d(TAG, "Nomedia file NOT exist");
            try {
                FileOutputStream outputStream = new FileOutputStream(noMedia);
                byte[] bytes = "".getBytes();
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "File write failed: " + e.toString());
            }
        }
    }
}
