/*
 * Shows a prompt screen with three choices: renew, open the app, or close. Opening the screen logs
 * one analytics event. The renew button logs to both analytics helpers, stores a flag under
 * RENEW_CLICKED_PREF and opens the store page, while the other two buttons leave the screen. Any
 * stored interface language is applied to the base context before anything else runs.
 */
package com.beldario.cityguides.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.AllInOne;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.MyContextWrapper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity {
    /**
     * Preference key that the renew button sets to true; it is static and public, so it can be
     * read without an instance of this screen.
     */
    public static String RENEW_CLICKED_PREF = "renew_clicked_pref";
    private MyPreferencesManager myPreferencesManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Created here rather than in onCreate because attachBaseContext runs first, and the renew
        // listener later reuses this same manager.
        myPreferencesManager = new MyPreferencesManager(newBase);
        String language = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // An empty stored language keeps the system locale.
        if (!language.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        final FirebaseUtil firebaseUtil = new FirebaseUtil();
        firebaseUtil.logEvent("renew_activity", new Bundle());

        Button buttonRenew = (Button) findViewById(R.id.update_button);
        buttonRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent("renew_to_alone", new Settings().getAppId(UpdateActivity.this), null);
                firebaseUtil.logEvent("renew_click", new Bundle());
                myPreferencesManager.saveBooleanPreferences(RENEW_CLICKED_PREF, true);
                AllInOne.openInAppStore("notification");
            }
        });

        Button buttonOpen = (Button) findViewById(R.id.update_open);
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling finish() after starting the splash screen keeps this screen out of the
                // back stack.
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                finish();
            }
        });

        Button buttonClose = (Button) findViewById(R.id.update_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void sendEvent(String event, String param, String value) {
        // A missing value defaults to "load"; the one caller passes null, so its event always
        // carries the single pair {appId: "load"}.
        if (value == null || value.isEmpty()) {
            value = "load";
        }

        Map<String, String> params = new HashMap<>();
        params.put(param, value);

        FlurryUtil.logEvent(event, params);
    }
}
