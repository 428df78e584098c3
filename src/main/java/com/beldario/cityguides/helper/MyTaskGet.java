/*
 * Downloads JSON from the URL passed as the first execute argument and hands the parsed value to
 * the screen that started the task. doInBackground fetches with OkHttp and parses with json-simple
 * off the main thread. onPostExecute then hides the optional progress bar and calls
 * startMyActivity, which picks the receiver by the type string and casts the stored context to
 * that activity. Any failure yields a null result, and error_type marks parse failures.
 */
package com.beldario.cityguides.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.beldario.cityguides.activities.AttractionDetailSuperActivity;
import com.beldario.cityguides.map_module.MapGalleryActivity;
import com.beldario.cityguides.map_module.SearchActivity;
import com.beldario.cityguides.map_module.route.DownloadRouteActivity;
import com.beldario.cityguides.start.StartActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskGet extends AsyncTask<String, Void, Object> {

    Context context;
    String type;
    ProgressBar loader;
    String LOG_TAG = "MyTask";
    /**
     * Row index forwarded only to AttractionDetailSuperActivity.loadMyView; it is 0 when a
     * constructor without it is used.
     */
    int itemPosition = 0;
    /**
     * Stays 0 for HTTP or network failures and becomes 1 only when the body is not valid JSON, so
     * AddressSearchFragment can tell the two kinds of null result apart.
     */
    int error_type;

    public MyTaskGet(Context context, String type, int itemPosition,
                     ProgressBar loader) {
        this.loader = loader;
        this.context = context;
        this.type = type;
        this.itemPosition = itemPosition;
    }

    public MyTaskGet(Context context, String type) {
        this.context = context;
        this.type = type;

    }

    public MyTaskGet(Context context, String type, ProgressBar loader) {

        this.loader = loader;
        this.context = context;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        // StartActivity and LeftMenuHelper requests never show the loader, though onPostExecute
        // still hides one if it was passed.
        if (!type.equals("StartActivity") && !type.equals("LeftMenuHelper") && loader != null) {
            this.loader.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public Object doInBackground(String... params) {

        OkHttpClient client = new OkHttpClient();

        try {
            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            Response response = client.newCall(request).execute();
            // A non-2xx status returns null with error_type still 0; the response is closed so its
            // connection is released.
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            // Reads the whole body into memory as one string.
            String resStr = response.body().string();
            JSONParser parser = new JSONParser();
            // The parsed value can be a JSONObject, a JSONArray or a bare value such as a string
            // or number, which is why the result type is Object.
            Object obj = parser.parse(resStr);
            return obj;

        } catch (IOException e) {
            // Only the start screen's main download reports failures to Flurry, under the "start"
            // event with the key "main json".
            if (type.equals("StartActivity")) {
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("main json", "IOException");
                FlurryUtil.logEvent("start", params1);
            }
        } catch (ParseException e) {

            if (type.equals("StartActivity")) {
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("main json", "ParseException");
                FlurryUtil.logEvent("start", params1);
            }
            error_type = 1;
        }
        return null;
    }

    // onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        Log.d(LOG_TAG, "onPostExecute");
        if (this.loader != null)
            this.loader.setVisibility(View.INVISIBLE);

        startMyActivity(result);

    }

    /**
     * Hands the result to the caller selected by type.
     */
    private void startMyActivity(Object result) {

        Log.d(LOG_TAG, "startMyActivity = " + type);
        // The checks are independent, but a type string matches at most one of them, and an
        // unknown type drops the result. The context must be an instance of the named activity, or
        // the cast throws ClassCastException.
        if (type.equals("DownloadRouteActivity")) {
            DownloadRouteActivity activity = (DownloadRouteActivity) context;
            activity.loadResults(result);
        }
        if (type.equals("AttrDetailSuperActivity")) {
            AttractionDetailSuperActivity activity = (AttractionDetailSuperActivity) context;
            activity.loadMyView(result, itemPosition);
        }
        if (type.equals("StartActivity_RefreshMap")) {
            StartActivity activity = (StartActivity) context;
        }
        if (type.equals("LeftMenuHelper")) {
            MyPreferencesManager mpm = new MyPreferencesManager(
                    context);

            // A null result leaves the previously saved left menu in place.
            if (result != null) {
                mpm.saveStringPreferences("leftmenu", result.toString());

            }
        }
        if (type.equals("MapGalleryActivity")) {
            MapGalleryActivity activity = (MapGalleryActivity) context;
            activity.loadMyView(result);
        }
        // Receives the raw parsed object plus error_type, even when result is null.
        if (type.equals("AddressSearchFragment")) {
            SearchActivity activity = (SearchActivity) context;
            activity.addressSearchFragment.loadResults(result, error_type);
        }
        if (type.equals("AddressSearchFragment_Yandex")) {
            SearchActivity activity = (SearchActivity) context;
            if (activity.addressSearchFragment != null) {
                // The provider parsers get JSON text through toString, or null when the request
                // failed; nothing is called if the fragment does not exist.
                String json = null;
                if (result != null) {
                    json = result.toString();
                }
                activity.addressSearchFragment.parseYandexRequest(json);
            }
        }
        if (type.equals("AddressSearchFragment_Bing")) {
            SearchActivity activity = (SearchActivity) context;
            if (activity.addressSearchFragment != null) {
                String json = null;
                if (result != null) {
                    json = result.toString();
                }
                activity.addressSearchFragment.parseBingAddress(json);
            }
        }
    }
}
