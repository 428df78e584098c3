package com.beldario.cityguides.weather;

import android.util.Log;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.objects.MyWeather;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Weather of the guide's city: fetches the forecast (readings in Kelvin, several a day) for the
 * map centre, keeps it in the preference "weather_json" and groups it into one MyWeather a day.
 */
public class WeatherHelper {
    private static final String TAG = "WeatherHelper";
    private static final String PREF = "weather_json";
    static final String URL = "http://api.openweathermap.org/data/2.5/forecast?lat=%s&lon=%s&appid=YOUR_OPENWEATHERMAP_API_KEY";

    /** Blocking: fetches and stores the forecast; keeps the old one on failure. */
    public void updateWeather(MyPreferencesManager manager) {
        String url = String.format(URL, manager.loadStringPreferences("latitude_center"),
                manager.loadStringPreferences("longitude_center"));
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            if (response.isSuccessful()) {
                manager.saveStringPreferences(PREF, response.body().string());
            } else {
                response.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "weather not loaded: " + e);
        }
    }

    /** The stored forecast as one entry per day of month, in forecast order. */
    public static ArrayList<MyWeather> getWeathers(MyPreferencesManager manager) {
        Map<Integer, ArrayList<Float>> days = new LinkedHashMap<>();
        try {
            JsonArray list = new JsonParser().parse(manager.loadStringPreferences(PREF))
                    .getAsJsonObject().getAsJsonArray("list");
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (JsonElement item : list) {
                calendar.setTimeInMillis(item.getAsJsonObject().get("dt").getAsLong() * 1000L);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if (!days.containsKey(day)) {
                    days.put(day, new ArrayList<Float>());
                }
                days.get(day).add(item.getAsJsonObject().getAsJsonObject("main").get("temp").getAsFloat());
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "no stored weather: " + e);
        }
        ArrayList<MyWeather> weathers = new ArrayList<>();
        for (Map.Entry<Integer, ArrayList<Float>> entry : days.entrySet()) {
            MyWeather weather = new MyWeather(entry.getKey());
            weather.getTemps().addAll(entry.getValue());
            weathers.add(weather);
        }
        return weathers;
    }
}
