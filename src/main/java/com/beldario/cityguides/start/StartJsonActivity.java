/*
 * Fetches this app's main menu JSON from the server, falls back to a locally stored copy, then
 * continues startup. loadMainMenu runs an HTTP GET on the thread pool with 10-second timeouts and
 * parses the body with json-simple. On the UI thread it stores the result in jsonObject, lets
 * MainJsonHelper parse it and calls copyZimAsync. loadMainMenu depends on mainJsonHelper, which is
 * created in onCreate, so it must not run before onCreate.
 */
package com.beldario.cityguides.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.cityguides.adapters.Timer;
import com.beldario.cityguides.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StartJsonActivity extends StartAssetsActivity {
    private static final String TAG = "StartJsonActivity";
    private MainJsonHelper mainJsonHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainJsonHelper = new MainJsonHelper(StartJsonActivity.this, myPreferencesManager, appId);
    }

    protected void loadMainMenu() {

        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_loadMainMenu", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_loadMainMenu", new Bundle());
        }
        AsyncTask<String, Void, Object> asyncTask = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(params[0])
                        .build();
                try {
                    Response response = client.newCall(request).execute();

                    // A non-2xx status closes the response and returns null, which triggers the
                    // local fallback.
                    if (!response.isSuccessful()) {
                        response.close();
                        return null;
                    }

                    // string() reads the whole body into memory and closes it.
                    String result = response.body().string();

                    JSONParser parser = new JSONParser();
                    return parser.parse(result);

                } catch (IOException e) {
                    return null;
                } catch (ParseException ignore) {
                    return null;
                }
            }


            @Override
            protected void onPostExecute(Object result) {
                if (result == null) {
                    Log.d(TAG, "No main json in web, try getting from asset");
                    // Flagging a bad connection makes startDownloadingDatabase skip the database
                    // download later in startup.
                    isBadInternetConnection = true;
                    result = mainJsonHelper.getMainJsonFromFile();

                }

                if (result == null) {
                    // With neither a server nor a local JSON, startup cannot continue and the
                    // installation error flow takes over.
                    installationDbErrorFound("loadMainMenu");
                } else {
                    Log.d(TAG, "We got main json from web");
                    // The cast assumes the top-level JSON value is an object; any other top-level
                    // value would throw ClassCastException here.
                    jsonObject = (JSONObject) result;
                    mainJsonHelper.parseMainJson(jsonObject);
                    copyZimAsync();
                }
            }
        };
        // The URL is built from the app id and the current UTC time.
        String jsonUrl = Settings.getCenterMenuUrl(appId, Timer.getUtcTime());
        Log.d(TAG, "jsonUrl: " + jsonUrl);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);

    }
}
