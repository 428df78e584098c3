/*
 * Decides at launch whether this guide's SQLite database must be downloaded before MainActivity
 * opens. onCreate builds the helpers, loads the hash stored for this app id and passes it to the
 * download receiver. checkIsDbUpdateNeed then reads jsonObject, that stored hash and the update
 * flag, and either downloads or goes straight on. A download first probes the URL in the
 * background, then checks free space, registers the receiver for DownloadManager broadcasts and
 * starts the download with a progress thread. Each route ends in startMainActivity, which may wait
 * for a zim download; isActivityStarted makes sure MainActivity is started only once.
 */
package com.beldario.cityguides.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.database.MainMenu;
import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.StartHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;

public class StartInitActivity extends Activity {

    /**
     * Read from Settings in onCreate and used to build per-app preference keys and the database
     * file name.
     */
    protected String appId = "";
    private static final String TAG = "StartInitActivity";
    /**
     * Set when the launch begins and checked by continueStartMainActivity and
     * installationDbErrorFound, so the timer, error paths and repeated calls cannot start
     * MainActivity twice.
     */
    protected boolean isActivityStarted = false;
    /**
     * Taken from the server JSON's "sqlite_hash" key; stays null if the key is absent.
     */
    private String newHash;
    /**
     * An empty value means no hash was stored yet. It is then treated as a first install in the
     * event names, in the download decision and in the extras sent to MainActivity.
     */
    protected String oldHash = "";
    private Intent intent;
    protected TextView launchStatus;
    /**
     * Loaded from the "db_size_server" preference in checkIsDbUpdateNeed and passed to the
     * download.
     */
    protected float sqliteSize;
    protected FirebaseUtil firebaseUtil;
    private AlertDialog alertDialog;
    private DownloadHelper downloadHelper;
    private StartDownloadReceiver receiver;
    protected MyPreferencesManager myPreferencesManager;
    /**
     * Progress updater returned by downloadHelper.showProgress; onResume starts a new one when
     * this is null or no longer alive.
     */
    private Thread showProgressThread;
    /**
     * Parsed main menu JSON. While it is null, checkIsDbUpdateNeed skips the database check
     * entirely.
     */
    protected JSONObject jsonObject;
    /**
     * When true, startDownloadingDatabase goes straight to MainActivity without any network call.
     */
    protected boolean isBadInternetConnection = false;
    private Helper helper;
    protected StartHelper startHelper;
    private ProgressBar progressBar, progressBarDb;
    private TextView progressBarInt;
    /**
     * Incremented in continueDownload just before the download starts, and decremented there if
     * starting it throws.
     */
    public CountingIdlingResource espressoTestIdlingResource = new CountingIdlingResource("StartInitActivity");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        firebaseUtil = new FirebaseUtil();
        myPreferencesManager = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        helper = new Helper(this);

        // Overrides the unzip callback to show progress in launchStatus, posting to the UI thread
        // because the view may only be touched there.
        startHelper = new StartHelper(this, appId, myPreferencesManager) {


            @Override
            public void updateZipStatus(final String result) {
                StartInitActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // launchStatus is only looked up further down in onCreate, after this
                        // helper is created, so a callback could arrive while it is still null.
                        if (StartInitActivity.this.launchStatus != null) {
                            StartInitActivity.this.launchStatus.setText(String.format("Unzip: %s", result));
                        }
                    }
                });

            }

        };

        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        progressBarDb = (ProgressBar) findViewById(R.id.start_progressBarDb);
        progressBarInt = (TextView)
                findViewById(R.id.start_progressBarDb_int);
        // Created once here; continueStartMainActivity adds the extras just before starting it.
        intent = new Intent(this, MainActivity.class);
        launchStatus = (TextView) findViewById(R.id.start_launchstatus);
        downloadHelper = new DownloadHelper(this);
        // Registered only in startDownloadingDatabase, once the URL has answered and there is
        // enough free space.
        receiver = new StartDownloadReceiver(this, downloadHelper, myPreferencesManager);

        // The key is per app, e.g. app id "abc" gives "sqlite_hash_abc", so each guide keeps its
        // own database hash.
        String sqlite_hash = "sqlite_hash_" + appId;
        oldHash = myPreferencesManager.loadStringPreferences(sqlite_hash);
        receiver.setOldHash(oldHash);

    }

    /**
     * Branches in this order: no JSON opens MainActivity; with JSON, a missing stored hash takes
     * the new-user path, is_db_need_update == 1 forces a download, and otherwise MainActivity
     * opens.
     */
    protected void checkIsDbUpdateNeed() {
        Log.d(TAG, "Проверяем, что с БД");
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_checkIsDbUpdateNeed", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());
        }
        sqliteSize = myPreferencesManager.loadFloatPreferences("db_size_server");
        String sqliteUrl = new Settings().getSqliteUrl(this);

        if (jsonObject == null) {
            Log.d(TAG, "Есть json, но нет БД");
            startMainActivity();
        } else {

            // If the key is missing, newHash keeps its earlier value and the receiver is not
            // updated.
            Object hash = jsonObject.get("sqlite_hash");
            if (hash != null) {
                newHash = hash.toString();
            }

            if (newHash != null) {
                receiver.setNewHash(newHash);
            }
            if (oldHash.equals("")) {
                Log.d(TAG, "newUserCase");
                newUserCase(sqliteUrl);
            } else if (myPreferencesManager.loadIntPreferences("is_db_need_update") == 1) {
                // The stored hash exists but a preference marks the database as outdated, so it is
                // downloaded again.
                startDownloadingDatabase(sqliteSize, sqliteUrl);
            } else {
                Log.d(TAG, "oldHash: " + oldHash);
                startMainActivity();
            }

        }

    }

    /**
     * With no connection, a first-time user falls back to whatever database is already on the
     * device, through skipPressed.
     */
    private void newUserCase(String sqliteUrl) {

        boolean isInternetAvailable = new Helper(this).isInternetAvailable();
        if (isInternetAvailable) {
            startDownloadingDatabase(sqliteSize, sqliteUrl);
        } else {
            skipPressed();
        }

    }

    /**
     * Saves the server hash and clears is_db_need_update, so the next checkIsDbUpdateNeed takes
     * the branch that opens MainActivity directly. Nothing is written when the hash is null or
     * empty, which keeps a missing server hash from overwriting the stored one.
     */
    private void setDbHashAndDate() {

        if (newHash != null && !newHash.equals("")) {
            String appId = new Settings().getAppId(this);
            String sqlite_hash = "sqlite_hash_" + appId;
            myPreferencesManager.saveStringPreferences(sqlite_hash, newHash);
            myPreferencesManager.saveIntPreferences("is_db_need_update", 0);
        }
    }

    protected void startMainActivity() {
        Log.d(TAG, "startMainActivity");
        final boolean isZimDownloading = myPreferencesManager.loadBooleanPreferences("is_zim_downloading");
        Log.d("MyZim", "isZimDownloading: " + isZimDownloading);
        if (isZimDownloading) {
            // Wait up to 20 seconds for the zim download to finish before continuing
            new CountDownTimer(20000, 1000) {

                // Polls the preference every 1000 ms. The first tick that finds the flag cleared
                // continues and cancels the timer, so onFinish does not also fire.
                public void onTick(long millisUntilFinished) {
                    Log.d("MyZim", "onTick");
                    if (!myPreferencesManager.loadBooleanPreferences("is_zim_downloading")) {
                        Log.d("MyZim", "Ready");
                        continueStartMainActivity();
                        cancel();
                    } else {
                        Log.d("MyZim", "Wait...");
                    }
                }

                // After 20 seconds the launch goes on even though the zim download may not have
                // finished; a repeated call is ignored through isActivityStarted.
                public void onFinish() {
                    Log.d("MyZim", "onFinish");
                    continueStartMainActivity();
                }

            }.start();
        } else {
            continueStartMainActivity();

        }


    }

    private void continueStartMainActivity() {
        if (!isActivityStarted) {
            isActivityStarted = true;
            progressBar.setProgress(100);
            Log.d(TAG, "Start MainActivity");

            try {
                // map_trigger is always "offline_map". Exactly one of is_new_from_start or
                // is_old_from_start is added, depending on whether a hash was stored when onCreate
                // ran.
                intent.putExtra("map_trigger", "offline_map");
                if (oldHash.equals("")) {
                    intent.putExtra("is_new_from_start", true);
                } else {
                    intent.putExtra("is_old_from_start", true);
                }
                startActivity(intent);
            } catch (IllegalArgumentException iae) {

            }

            // The receiver is registered only when a download starts, and unregisterReceiver
            // throws IllegalArgumentException for a receiver that was never registered, hence the
            // catch.
            if (receiver != null) {
                try {
                    unregisterReceiver(receiver);
                } catch (IllegalArgumentException iae) {

                }
            }

            // Finishing removes the launch screen, so Back from MainActivity does not return here.
            finish();
        }
    }

    /**
     * Any failure along this path (bad connection, empty URL, unreachable URL, no free space, a
     * download that cannot start) still ends in startMainActivity, so the app is never left on the
     * launch screen.
     */
    protected void startDownloadingDatabase(final float fileDataSize, final String sqliteUrl) {
        if (isBadInternetConnection) {
            Log.d(TAG, "Skip downloading, bad internet connection");
            startMainActivity();
        } else {
            if (sqliteUrl != null && !sqliteUrl.equals("")) {
                // Reachability probe: a GET on a pool thread whose body is never read and whose
                // response is closed at once. The task returns true only for a 2xx status and
                // false on any IOException.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(params[0])
                                .build();
                        try {
                            Response response = client.newCall(request).execute();
                            boolean isSuccessful = response.isSuccessful();
                            response.close();
                            if (!isSuccessful) {
                                return false;
                            }
                        } catch (IOException e) {
                            return false;
                        }
                        return true;
                    }


                    @Override
                    protected void onPostExecute(Boolean result) {

                        Log.d(TAG, "onPostExecute: " + result);
                        if (result) {
                            // The toast shows the required size in megabytes by dividing getDbSize
                            // by 1024 twice.
                            if (!helper.isHaveFreeSpaceForDb(myPreferencesManager)) {
                                Log.d(TAG, "No free space");
                                Toast.makeText(StartInitActivity.this, "Error. No free space. " +
                                        "You need: " + helper.getDbSize(myPreferencesManager) / 1024 / 1024 + " Mb.",
                                        Toast.LENGTH_LONG).show();
                                startMainActivity();
                                firebaseUtil.logEvent("new_user_db_noFreeSpace", new Bundle());
                            } else {


                                // Registered just before the download starts, so the completion
                                // and notification-click broadcasts from DownloadManager reach the
                                // receiver.
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                                filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                                registerReceiver(receiver, filter);

                                continueDownload(fileDataSize, sqliteUrl);
                            }

                        } else {
                            startMainActivity();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqliteUrl);

            } else {
                startMainActivity();
            }

        }


    }

    public CountingIdlingResource getEspressoIdlingResourceForMainActivity() {
        return espressoTestIdlingResource;
    }

    /**
     * If startDownloadSQLite throws IllegalStateException, the idling increment is undone and the
     * app moves on without the download. The progress views are shown only after the download has
     * started, and the returned thread is kept for onResume.
     */
    private void continueDownload(float fileDataSize, String sqliteUrl) {
        Log.d(TAG, "continueDownload");
        try {
            espressoTestIdlingResource.increment();
            downloadHelper.startDownloadSQLite(sqliteUrl);
        } catch (IllegalStateException ise) {
            Log.e(TAG, ise.getMessage() + "");
            espressoTestIdlingResource.decrement();
            startMainActivity();
            return;
        }
        progressBarDb.setVisibility(View.VISIBLE);
        progressBarInt.setVisibility(View.VISIBLE);
        Log.d(TAG, "showProgress");
        showProgressThread = downloadHelper.showProgress(progressBarDb, progressBarInt, null, 2);

    }

    /**
     * Continues only if the database has the table and at least one row. If the table is missing
     * or empty, the user may close the app or restart from StartActivity.
     */
    protected void installationDbErrorFound(String where) {
        Log.d(TAG, "installationDbErrorFound: " + where);


        Settings settings = new Settings();

        String dbFileName = settings.getDbFileName(this, appId, TAG);
        MainMenu mainMenu = new MainMenu(this, dbFileName);
        // select runs only when the table exists, because && short-circuits. A table with no rows
        // counts as a failed install.
        if (mainMenu.isTableExists() && mainMenu.select(new String[]{"id"}).size() > 0) {
            mainMenu.closeDatabase();
            // Skipped when a launch is already under way, e.g. when it was reached after
            // MainActivity had already been started.
            if (!isActivityStarted) {
                startMainActivity();
            }
        } else {
            final AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage(getResources().getString(R.string.installation_error));
            ad.setPositiveButton(getResources().getString(R.string.start_close_app), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    finish();
                }
            });
            ad.setNegativeButton((getResources().getString(R.string.default_try_again)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Try again finishes this screen and restarts the whole start flow from
                    // StartActivity.
                    finish();
                    startActivity(new Intent(StartInitActivity.this, StartActivity.class));
                }
            });


            // Shown through runOnUiThread so the dialog appears on the UI thread whichever thread
            // calls this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ad.show();
                }
            });

        }

        mainMenu.closeDatabase();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the first resume, before any download. The liveness check keeps two
        // updaters from driving the same progress views.
        if (showProgressThread == null || !showProgressThread.isAlive()) {
            showProgressThread = downloadHelper.showProgress(progressBarDb,
                    progressBarInt, null, 2);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver may never have been registered, or may already be unregistered by
        // continueStartMainActivity; both cases throw IllegalArgumentException, which is ignored.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException iae) {

            }
        }
        super.onDestroy();
    }

    /**
     * Offline first-run fallback: it opens MainActivity if the menu table is already present, and
     * otherwise hands over to the installation error dialog.
     */
    private void skipPressed() {


        Settings settings = new Settings();

        String dbFileName = settings.getDbFileName(this, appId, TAG);
        MainMenu mainMenu = new MainMenu(this, dbFileName);
        if (mainMenu.isTableExistsWithoutCreating()) {
            startMainActivity();
        } else {
            installationDbErrorFound("skipPressed");
        }

        mainMenu.closeDatabase();
    }

    /**
     * main.sqlite is looked for in the same directory as user_db.sqlite. The dialog asks for twice
     * dataSize, e.g. 10485760 bytes gives 10485760 * 2 / 1048576 = "20.00" Mb, followed by diff
     * Mb.
     */
    private void startMainActivityIfPossible(float dataSize, long diff) {
        final String path = getDatabasePath("user_db.sqlite").getParent();

        File file = new File(path, "main.sqlite");

        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(this, appId, TAG);
        MainMenu mainMenu = new MainMenu(this, dbFileName);

        if (file.exists() && file.length() > 0 && mainMenu.isTableExists()) {

            Map<String, String> map1 = new HashMap<>();
            map1.put("db updater", "start download - no free space have database");

            startMainActivity();

        } else {

            Map<String, String> map2 = new HashMap<>();
            map2.put("db updater", "start download - no free space no database");
            FlurryUtil.logEvent("start", map2);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.map_no_space_1) + String.format("%.2f", dataSize * 2 / 1048576.0f) + " Mb, " + getString(R.string.map_no_space_2) + diff + " Mb");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    unregisterReceiver(receiver);
                    finish();
                }
            });

            builder.show();
        }

        mainMenu.closeDatabase();
    }

}
