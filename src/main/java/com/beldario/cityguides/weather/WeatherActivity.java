/*
 * Shows the stored forecast at once, then refreshes it off the main thread. The background task
 * fetches into preferences, and onPostExecute reloads the adapter on the UI thread. The unit
 * switch saves is_f and tells the adapter, which redraws without fetching again.
 * myPreferencesManager, titleColor, setBarParams and TAG come from SubActivity.
 */
package com.beldario.cityguides.weather;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.WeatherAdapter;
import com.beldario.cityguides.helper.SubActivity;

/**
 * The forecast screen: one row per day, with a Celsius/Fahrenheit switch kept in "is_f".
 */
public class WeatherActivity extends SubActivity {
    private WeatherAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather);
        setBarParams();
        boolean isF = myPreferencesManager.loadBooleanPreferences("is_f");
        RecyclerView list = (RecyclerView) findViewById(R.id.weather_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Built from whatever forecast is already stored, which is an empty list before the first
        // successful fetch.
        adapter = new WeatherAdapter(this, WeatherHelper.getWeathers(myPreferencesManager), titleColor, isF);
        list.setAdapter(adapter);
        Switch fahrenheit = (Switch) findViewById(R.id.weather_fahrenheit);
        fahrenheit.setChecked(isF);
        fahrenheit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myPreferencesManager.saveBooleanPreferences("is_f", isChecked);
                adapter.setIsF(isChecked);
                adapter.notifyDataSetChanged();
            }
        });
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting on the
        // serial default executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new WeatherHelper().updateWeather(myPreferencesManager);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Reloads from preferences; if the fetch failed, the old forecast is shown again.
                adapter.setWeather(WeatherHelper.getWeathers(myPreferencesManager));
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setTag() {
        // Sets the TAG field inherited from SubActivity.
        TAG = "WeatherActivity";
    }
}
