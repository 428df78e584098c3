/*
 * Refreshes the app relations and lists their cities, then binds the app to the one tapped.
 * onCreate starts a background task that calls BinderService.loadRelations, which stores a fresh
 * JSON array in preferences or keeps the earlier one. When the task finishes, showCities reads the
 * stored array back through BindHelper.readRelations and fills the list. It builds two lists in
 * the same order, so a tapped position picks the matching id and name, which go to
 * BindHelper.startApp with BindType.Region.
 */
package com.beldario.cityguides.binder_module;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.MyContextWrapper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Region binding: lists the city guides of the app relations and, on a tap, binds the app to
 * the chosen city (APP_ID and its name) and starts the download chain for it.
 */
public class RegionBindActivity extends AppCompatActivity {
    private static final String TAG = "RegionBindActivity";
    private MyPreferencesManager myPreferencesManager;
    private ListView listView;
    private ProgressBar progressBar;

    /** The user's chosen language (user_lang_pref), as on the app's other screens. */
    @Override
    protected void attachBaseContext(Context base) {
        // When the stored language is empty the base context is used unchanged; otherwise
        // MyContextWrapper wraps it, so the layouts inflated later resolve their resources in that
        // language.
        String language = new MyPreferencesManager(base).loadStringPreferences("user_lang_pref");
        super.attachBaseContext(language.isEmpty() ? base : MyContextWrapper.wrap(base, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.region_bind);
        // Created before the task starts, because showCities uses it from onPostExecute.
        myPreferencesManager = new MyPreferencesManager(this);
        listView = (ListView) findViewById(R.id.region_bind_list);
        progressBar = (ProgressBar) findViewById(R.id.region_bind_progress);
        // loadRelations makes a blocking OkHttp call, so it has to run off the main thread;
        // THREAD_POOL_EXECUTOR runs it in parallel instead of queueing it behind other AsyncTasks
        // on the serial default executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The returned JSON is ignored; showCities reads the preference itself, so a
                // failed download still lists the previously stored cities.
                BinderService.loadRelations(RegionBindActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, which is why the views can be touched
                // here.
                showCities();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showCities() {
        progressBar.setVisibility(View.GONE);
        JsonArray relations = BindHelper.readRelations(myPreferencesManager);
        final List<String> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // ids and names grow together, so index i in both belongs to relation i; for example, the
        // third object in the array becomes list position 2.
        for (int i = 0; i < relations.size(); i++) {
            JsonObject jo = relations.get(i).getAsJsonObject();
            ids.add(jo.get("id").getAsString());
            names.add(jo.get("name").getAsString());
        }
        Log.d(TAG, "cities: " + names.size());
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the id and name found at the tapped position; position is the adapter
                // index, and that index is the same in both lists.
                new BindHelper().startApp(RegionBindActivity.this, null, myPreferencesManager,
                        ids.get(position), names.get(position), BindHelper.BindType.Region);
            }
        });
    }
}
