/*
 * onCreate binds a language spinner, two consent checkboxes, a link to notification settings and
 * the offline map button to stored preferences. The spinner position indexes LANGS, so the
 * settings_languages string array must list its languages in the same order. Changing the language
 * saves the code and recreates the activity. The map button gets its state from isMapHaveUpdate
 * before its click handler is attached. startVectorMapDownload registers a completion receiver
 * before it enqueues the download, so the finished download is caught.
 */
package com.beldario.cityguides.preferences;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.invitation.NotificationSettingsActivity;
import com.beldario.cityguides.map_module.MapForgeDownloadReceiver;
import com.beldario.cityguides.menu.DownloadButton;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Settings: the app language (user_lang_pref, "" keeps the system's), the analytics and
 * personalised-ads consents, the notification settings and the offline-map download button.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Codes by spinner position; position 0 is the empty code, which keeps the system language.
     */
    private static final List<String> LANGS = Arrays.asList("", "en", "ru", "de", "fr", "es", "it");
    public DownloadButton vectorDownloadButton;
    public DownloadHelper downloadHelper;
    private MyPreferencesManager myPreferencesManager;
    /**
     * Stored offline map name without ".zip"; both the unpack folder and the downloaded file name
     * are built from it.
     */
    private String mapName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        myPreferencesManager = new MyPreferencesManager(this);
        Spinner lang = (Spinner) findViewById(R.id.settings_language);
        lang.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.settings_languages)));
        final String current = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // indexOf gives -1 for a stored code not in LANGS, and Math.max turns that into 0, the
        // system-language entry.
        lang.setSelection(Math.max(0, LANGS.indexOf(current)));
        lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String chosen = LANGS.get(position);
                // A Spinner also fires onItemSelected for its first selection; comparing with the
                // stored code keeps that from recreating the activity over and over.
                if (!chosen.equals(myPreferencesManager.loadStringPreferences("user_lang_pref"))) {
                    myPreferencesManager.saveStringPreferences("user_lang_pref", chosen);
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        CheckBox analytics = (CheckBox) findViewById(R.id.settings_analytics);
        // Each consent is read from Prefs and written back on every toggle, with no separate save
        // step.
        analytics.setChecked(Prefs.isCanSendAnalytics());
        analytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setCanUserSendAnalytics(isChecked);
            }
        });
        CheckBox ads = (CheckBox) findViewById(R.id.settings_tailor_ads);
        ads.setChecked(Prefs.isTailorAds());
        ads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setTailorAds(isChecked);
            }
        });
        findViewById(R.id.settings_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
                // Marks the launch as coming from this screen for NotificationSettingsActivity.
                intent.putExtra("from_settings", true);
                startActivity(intent);
            }
        });
        vectorDownloadButton = (DownloadButton) findViewById(R.id.settings_download);
        // Must run after vectorDownloadButton is found, because it sets the button's type.
        isMapHaveUpdate();
        downloadHelper = new DownloadHelper(this);
        // replace strips every ".zip": a stored "city.zip" gives "city", unpacked into the folder
        // "<mobotex folder>city-gh/".
        mapName = myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
        vectorDownloadButton.setMyOnClickListener(this, this, new File(new Helper(this).getMobotexFolder() + mapName + "-gh/"));
    }

    /** Enqueues the v3 offline map; MapForgeDownloadReceiver then unzips it and sets the button. */
    public void startVectorMapDownload() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered on the application context, so the receiver is not tied to this activity's
        // lifecycle; it handles completion and notification clicks.
        getApplicationContext().registerReceiver(new MapForgeDownloadReceiver(this, downloadHelper, mapName), filter);
        // The v3 file sits next to the stored URL, so ".../city.zip" becomes ".../city-v3.zip".
        String url = myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v3.zip");
        downloadHelper.beginDownload(0, url, mapName + ".zip", 0, true);
        // Right after enqueueing, the button switches to its cancel state at 0 progress.
        vectorDownloadButton.setType("cancel", 0);
    }

    /**
     * True when no map is installed or the server has a newer one; the button then offers the
     * download, else the delete.
     */
    public boolean isMapHaveUpdate() {
        boolean update = new Helper(this).isMapHaveUpdate();
        Log.d(TAG, "map update: " + update);
        vectorDownloadButton.setType(update ? "startDownload" : "delete", 100);
        return update;
    }
}
