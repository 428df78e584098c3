/*
 * Runs on the IntentService worker thread, so the blocking OkHttp call is made synchronously
 * inside onHandleIntent. oldHash is read before parseMainJson runs, so the comparison uses the
 * value stored before this run, whatever that call saves. Every failure path returns without
 * changing is_db_need_update.
 */
package com.beldario.cityguides.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.UpdateActivity;
import com.beldario.cityguides.adapters.Timer;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.NotificationHelper;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.start.MainJsonHelper;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks the server for a new guide database: fetches the main JSON, refreshes the preferences
 * it holds and, when its sqlite_hash differs from the installed one, sets is_db_need_update so
 * the next start downloads it. With the extra show_notifications it also tells the user, the
 * notification opening UpdateActivity.
 */
public class NewMapOrDbService extends IntentService {
    private static final String TAG = "NewMapOrDbService";

    public NewMapOrDbService() {
        // The name given to IntentService labels its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyPreferencesManager manager = new MyPreferencesManager(this);
        String appId = new Settings().getAppId(this);
        String oldHash = manager.loadStringPreferences("sqlite_hash_" + appId);
        // Without an app id or an installed database hash there is nothing to compare, so the
        // check is skipped. isEmpty is called directly, so both values must be non-null here.
        if (appId.isEmpty() || oldHash.isEmpty()) {
            return;
        }
        JSONObject json;
        try {
            // Ten-second connect and read limits keep a stalled server from holding the worker
            // thread for long.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build();
            // The URL is built from the app id and the current UTC time from Timer.
            Request request = new Request.Builder()
                    .url(Settings.getCenterMenuUrl(appId, Timer.getUtcTime())).build();
            Response response = client.newCall(request).execute();
            // A non-2xx answer closes the response to release the connection and leaves every
            // preference untouched.
            if (!response.isSuccessful()) {
                response.close();
                return;
            }
            // A body that is not a JSON object fails either the parse or the cast, and the catch
            // returns before any preference is written.
            json = (JSONObject) new JSONParser().parse(response.body().string());
        } catch (Exception e) {
            Log.d(TAG, "main json not loaded: " + e);
            return;
        }
        new MainJsonHelper(this, manager, appId).parseMainJson(json);
        Object newHash = json.get("sqlite_hash");
        // The hashes are compared by string form, so a server hash equal to the stored one counts
        // as unchanged. An absent sqlite_hash never flags an update.
        if (newHash != null && !newHash.toString().equals(oldHash)) {
            Log.d(TAG, "new database on the server");
            manager.saveIntPreferences("is_db_need_update", 1);
            // Without the extra, the flag is still saved silently; the notification only adds a
            // way for the user to open UpdateActivity.
            if (intent.getBooleanExtra("show_notifications", false)) {
                new NotificationHelper(this).createNotification(getString(R.string.app_name),
                        getString(R.string.new_data_available), new Intent(this, UpdateActivity.class),
                        NotificationHelper.NOTIFICATION_CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
            }
        }
    }
}
