/*
 * Fetches JSON from a URL on a background thread and reports the result on the main thread through
 * two abstract callbacks that subclasses implement. doInBackground sends a GET with OkHttp, parses
 * the body with Gson, and returns null for a non-2xx response or any exception; onPostExecute then
 * calls onSuccess with the parsed element, or onError when the result is null.
 */
package com.beldario.cityguides.helper;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Кастомный AsyncTask. Загружает JSON по URL
 * и выполняет коллбэки в своих методах
 *
 */
public abstract class MyAsyncTask extends AsyncTask<String, Void, JsonElement> {

    private static final String TAG = "MyAsyncTask";

    @Override
    protected void onPreExecute() {

    }

    @Override
    public JsonElement doInBackground(String... params) {
        OkHttpClient client = new OkHttpClient();
        String url;
        // The URL must be the first argument to execute; any further arguments are ignored.
        url = params[0];
        Response response;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // Closed before returning so the unread response releases its connection.
                response.close();
                return null;
            }
            // string() reads the whole body and closes it.
            String responseData = response.body().string();
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(responseData);
            return jsonElement;
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    protected void onPostExecute(JsonElement result) {
        super.onPostExecute(result);
        // A body of literal JSON null parses to a non-null JsonNull, so it still goes to
        // onSuccess.
        if (result != null) {
            onSuccess(result);
        } else {
            onError();
        }
    }

    public abstract void onError();

    public abstract void onSuccess(JsonElement jsonElement);
}
