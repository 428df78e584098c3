/*
 * Startup stage that readies offline content in a fixed order; each step is a background task
 * whose onPostExecute starts the next one on the UI thread. It copies bundled zim files from
 * assets and checks them, and any language that fails goes to DownloadZimService. It then moves an
 * older database, older map folders and older JSON files into their current locations. It copies
 * the map from assets when the existing one is missing or invalid, and ends in
 * checkIsDbUpdateNeed. Since each step starts only after the previous one ends, the file moves
 * never overlap.
 */
package com.beldario.cityguides.start;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helpers.StartHelper;
import com.beldario.cityguides.services.DownloadZimService;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.objects.ZimLang;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class StartAssetsActivity extends StartInitActivity {

    private static final String TAG = "StartAssetsActivity";
    private StartHelper startHelper;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The helper reports archive entries through updateZipStatus. The text change is posted
        // with runOnUiThread because views may only be changed on the UI thread, and launchStatus
        // is checked for null first.
        startHelper = new StartHelper(this, appId, myPreferencesManager) {
            @Override
            public void updateZipStatus(final String entry) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (launchStatus != null) {
                            launchStatus.setText(String.format("Unzip: %s", entry));
                        }
                    }
                });
            }
        };
    }

    //Zim
    protected void copyZimAsync() {
        Log.d("StartZim", "copyZimAsync");
        final ZimFileHelper zimFileHelper = new ZimFileHelper(this, appId);
        final File directory = zimFileHelper.getZimDirectory();
        Log.d("StartZim", "exists: " + directory.exists());

        // Both zim lists are read here on the UI thread before the task starts; the background
        // work only reads them.
        final ZimLang[] zimsToCheck = zimFileHelper.getZimLangsToCheck(appId);
        final ZimLang[] checkedZims = zimFileHelper.getCheckedZimLangs(appId);
        new AsyncTask<Void, Integer, String[]>() {
            @Override
            protected String[] doInBackground(Void... voids) {

                ArrayList<String> notCopiedAssetZims = new ArrayList<>();
                // Assets are only used when no zim has been checked yet. With no zims to check an
                // empty array is returned, which onPostExecute treats as success.
                if(zimsToCheck != null) {
                    Log.d("StartZim", "zimLangs.length: " + zimsToCheck.length);

                    for(ZimLang zimLang : zimsToCheck) {
                        if((checkedZims == null || checkedZims.length == 0) && zimFileHelper.isZimInAssets(zimLang.getLang())) {
                            Log.d("StartZim", "copyZimFromAssets");
                            zimFileHelper.copyZimFromAssets(zimLang.getLang());
                        }
                        // Each language is validated whether or not it was just copied, so a file
                        // already on disk also counts. Example: with en and de to check, none
                        // checked yet and only en in assets, en is copied; if de then fails
                        // validation, the task returns ["de"].
                        if(!zimFileHelper.isZimValid(zimLang, directory,"MyAsset")) {
                            notCopiedAssetZims.add(zimLang.getLang());
                        }
                    }
                } else {
                    Log.d("StartZim", "No zims to check");
                }
                return notCopiedAssetZims.toArray(new String[notCopiedAssetZims.size()]);
            }

            @Override
            protected void onPostExecute(String[] s) {
                // A non-empty result names the languages that are still invalid. They go to
                // DownloadZimService unless the connection is flagged as bad, in which case
                // nothing is downloaded now.
                if(s.length != 0) {
                    if (!isBadInternetConnection) {
                        myPreferencesManager.saveBooleanPreferences("is_zim_downloading", true);
                        Log.d("MyZim", "Start download");
                        Intent intent = new Intent(StartAssetsActivity.this, DownloadZimService.class);
                        intent.putExtra("langs", s);
                        intent.putExtra("appId", appId);
                        startService(intent);
                    }
                } else {
                    Log.d("MyZim", "Zims copies from asset success");
                    // On success the languages and directory are read again and all zims are
                    // checked together. Only if all pass is the pending md5 stored as the checked
                    // one.
                    ZimLang[] zims = zimFileHelper.getZimLangsToCheck(appId);
                    File directory = zimFileHelper.getZimDirectory();
                    if(zimFileHelper.isAllZimsCorrect(zims, directory)){
                        String zimsMd5 = Prefs.getZimsMd5ToCheck(appId);
                        Prefs.setZimsMd5Checked(zimsMd5, appId);
                    }
                }
                // Runs in both branches, so the migration chain goes on whether or not zims are
                // downloading.
                copyOldDbToNewPathAsync();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * First of three migration steps; each copies off the UI thread and starts the next in
     * onPostExecute, ending in copyMapFromAssets.
     */
    private void copyOldDbToNewPathAsync() {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                copyOldDbToNewPath();
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                copyOldMapToNewPathAsync();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void copyOldMapToNewPathAsync() {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                copyOldMapToNewPath();
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                copyOldJsonToNewPathAsync();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void copyOldJsonToNewPathAsync() {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                copyOldJsonToNewPath();
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                copyMapFromAssets();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Without storage permission nothing is moved. Each entry in the old external folder whose
     * name contains "-gh" is copied as a directory into the current folder and only then deleted;
     * a failed copy is logged and the source stays.
     */
    private void copyOldMapToNewPath() {

        if(startHelper.isHaveStoragePermission()) {
            String oldMap_path = Environment.getExternalStorageDirectory() + "/mobotex/";
            File file = new File(oldMap_path);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    if (child.getName().contains("-gh")) {
                        File newFolder = new File(new Helper(this).getMobotexFolder());
                        try {
                            FileUtils.copyDirectoryToDirectory(child, newFolder);
                            Log.d(TAG, "Old map removed: " + child.delete());
                        } catch (IOException e) {
                            Log.e(TAG, "Copy old map to new dir error: " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern for files in the old data folder whose names contain "main_json_": each is
     * copied as a single file to the current folder, then deleted.
     */
    private void copyOldJsonToNewPath() {

        if(startHelper.isHaveStoragePermission()) {
            String oldData_path = Environment.getExternalStorageDirectory() + "/mobotex/data/";
            File file = new File(oldData_path);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    if (child.getName().contains("main_json_")) {
                        File newFolder = new File(new Helper(this).getMobotexFolder());
                        try {
                            FileUtils.copyFileToDirectory(child, newFolder);
                            Log.d(TAG, "Old json removed: " + child.delete());
                        } catch (IOException e) {
                            Log.e(TAG, "Copy old json to new dir error: " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the app's database directory, found as the parent of user_db.sqlite, for files
     * whose names contain both "main" and ".sqlite", and moves them to the app's external files
     * directory.
     */
    private void copyOldDbToNewPath() {

        if(startHelper.isHaveStoragePermission()) {
            String dbPath = getDatabasePath("user_db.sqlite").getParent();

            File file = new File(dbPath);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    if (child.getName().contains("main") && child.getName().contains(".sqlite")) {
                        File newFolder = getExternalFilesDir("");
                        // getExternalFilesDir returns null when shared storage is unavailable; the
                        // file then stays where it is.
                        if (newFolder != null) {
                            try {
                                FileUtils.copyFileToDirectory(child, newFolder);
                                Log.d(TAG, "Old db removed: " + child.delete());
                            } catch (IOException e) {
                                Log.e(TAG, "Copy old db to new dir error: " + e);
                            }
                        }
                    }
                }
            }
        }
    }

    private void copyMapFromAssets() {
        Log.d(TAG, "copyMapFromAssets");
        if(oldHash.equals("")) {
            firebaseUtil.logEvent("start_copyMapFromAssets", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_copyMapFromAssets", new Bundle());
        }

        // The map is copied only if it is missing or fails validation, and there is free space and
        // storage permission. In every other case, including a valid map, the chain goes straight
        // to the database check.
        if  (!(startHelper.checkIsMapExists() && startHelper.checkIsMapFilesValid()) && startHelper.isHaveFreeSpace() && startHelper.isHaveStoragePermission()) {
            copyMapAsync();
        } else {
            checkIsDbUpdateNeed();
        }
    }

    private void copyMapAsync() {
        Log.d(TAG, "copyMapAsync");
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                startHelper.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                // The copy shows "Unzip: ..." progress in launchStatus, so the usual status text
                // is restored once it ends.
                if(launchStatus != null) launchStatus.setText(R.string.start_begin_receive_data);
                checkIsDbUpdateNeed();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

}
