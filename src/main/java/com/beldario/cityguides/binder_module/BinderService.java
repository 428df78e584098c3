package com.beldario.cityguides.binder_module;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the app relations (every city guide with its name and map borders) from
 * Settings.MAIN_URL + Settings.APP_RELATIONS and keeps them in the preference "apps_relations",
 * where RegionBindActivity and BindHelper read them. The answer is a JSON array of objects
 * {"id", "name", "map_border_top", "map_border_bottom", "map_border_left", "map_border_right", ...}.
 */
public class BinderService extends IntentService {
    private static final String TAG = "BinderService";
    public static final String RELATIONS_PREF = "apps_relations";

    public BinderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadRelations(this);
    }

    /**
     * Fetches the relations and stores them when they are a JSON array; returns the stored JSON
     * (the earlier copy when the download fails).
     */
    public static String loadRelations(Context context) {
        MyPreferencesManager manager = new MyPreferencesManager(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(Settings.MAIN_URL + Settings.APP_RELATIONS).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                if (new JsonParser().parse(body).isJsonArray()) {
                    manager.saveStringPreferences(RELATIONS_PREF, body);
                }
            } else {
                response.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "relations not loaded: " + e);
        }
        return manager.loadStringPreferences(RELATIONS_PREF);
    }
}
