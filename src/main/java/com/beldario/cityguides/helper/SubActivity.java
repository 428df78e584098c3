/*
 * Base for action-bar screens. It applies a saved UI language before the activity starts, sets the
 * bar title from the launching intent, and counts sub-activity creations in preferences so that a
 * rate-the-app dialog appears every 17th time until the user accepts. Subclasses supply setTag,
 * and they inherit home-button closing, event logging through FlurryUtil, and a support-email
 * launcher. The preference manager created in attachBaseContext is shared by onCreate and the
 * dialog handlers.
 */
package com.beldario.cityguides.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.utils.ColorsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This activity is used as parent for sub-activities which use 
 * the action bar.
 *
 */
public abstract class SubActivity extends AppCompatActivity implements SubInterface, OnEventSend {
    final String LOG_TAG = "SubActivity";
    /**
     * Creation count shared by all subclasses through the preference sub_activity_counter.
     */
    private int activityCounter = 0;
    /**
     * 0 until the user accepts the rating prompt, then 1; persisted as is_need_ask_rate_app.
     */
    private int isNeedAskRateApp;
    public String TAG = "";
    public MyPreferencesManager myPreferencesManager;

    public SubActivity() {
        super();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Created here rather than in onCreate because attachBaseContext runs first and onCreate
        // reads from this manager.
        myPreferencesManager = new MyPreferencesManager(newBase);
        String lang = myPreferencesManager.loadStringPreferences("user_lang_pref");
        Log.d(LOG_TAG, "Lang: " + lang);
        // An empty saved language keeps the system locale; otherwise the context is wrapped with
        // the chosen language before any resources are loaded.
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    protected int titleColor = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook runs right after super.onCreate, before the title and prompt logic.
        setTag();

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The title comes from the intent's "title" extra; without it, the bar keeps its
            // default title.
            String title = getIntent().getStringExtra("title");
            if (title != null)
                actionBar.setTitle(title);
        }
        SubActivity activity = this;
        titleColor = new ColorsManager(activity).getTitleColor(myPreferencesManager);

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");
        // Incremented on every onCreate, including recreation of the same screen, and saved before
        // the prompt check.
        activityCounter++;

        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);
        // ask to rate the app on every 17th sub-activity start
        if (isNeedAskRateApp == 0 && (activityCounter % 17) == 0 && new Helper(this).isInternetAvailable()) {
            // Cancel leaves the flag at 0, so a user who cancels at the 17th creation is asked
            // again at the 34th; OK sets it to 1 and stops all further prompts.
            sendEvent("rate it", "show", "loads");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getResources().getString(R.string.rate_the_app));

            alertDialog.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("rate it", "ok click", "loads");
                    // Saved before the store is opened, so the prompt stays off even if no app can
                    // handle the market link.
                    isNeedAskRateApp = 1;
                    myPreferencesManager.saveIntPreferences("is_need_ask_rate_app", isNeedAskRateApp);
                    final String appName = getApplicationContext().getPackageName();
                    // Store link built from this app's own package name.
                    String strLink = "market://details?id=" + appName;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(strLink));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            alertDialog.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("rate it", "cancel click", "loads");
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Default bar: the up arrow on the theme's title colour. */
    @Override
    public void setBarParams() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            // titleColor is set only in onCreate, so calling this before onCreate uses colour 0.
            bar.setBackgroundDrawable(new ColorDrawable(titleColor));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(LOG_TAG, "home click");
            // The up arrow just finishes this screen and returns to whatever lies below it in the
            // back stack.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void sendEvent(final String category, final String key,  String type) {
        // A null or empty type falls back to "load"; each call logs a single parameter that maps
        // key to type.
        if (type == null || type.isEmpty()) {
            type = "load";
        }
        final String value = type;
        final Map<String, String> params = new HashMap<>();
        params.put(key, value);

        // Posted to the UI thread, so callers on any thread can log.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(category, params);
            }
        });
    }

    public void sendEvent(final String category, final String key) {
        sendEvent(category, key, null);
    }

    public abstract void setTag();

    protected void openEmailClient() {
        String appId = new Settings().getAppId(this);
        String subj = "The app does not work correctly (Guide " + appId + " )";
        // Subject and body switch to Russian when the default locale's language is "ru"; otherwise
        // they stay English.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            subj = "Приложение работает неправильно ( Гид " + appId + " )";
        }
        String emptyBodyText = "Please describe the problem";
        if (Locale.getDefault().getLanguage().equals("ru")) {
            emptyBodyText = "Пожалуйста, опишите проблему.";
        }
        final String address = "info@guide-support.example";
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        ResolveInfo bestAppChoice = null;
        // The query only picks a preferred target; the intent is sent whether or not a match is
        // found.
        final List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(emailIntent, 0);
        // The loop keeps the last matching entry, so with several matches the later one wins.
        for (final ResolveInfo resInfo : resInfos) {
            // if the intent could target the gmail app, target gmail
            if (resInfo.activityInfo.packageName.endsWith(".gm")
                    || resInfo.activityInfo.name.toLowerCase().contains("gmail"))
                bestAppChoice = resInfo;
        }
        // With no match, the intent stays implicit and the system chooses the handler.
        if (bestAppChoice != null)
            emailIntent.setClassName(bestAppChoice.activityInfo.packageName,
                    bestAppChoice.activityInfo.name);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{address});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emptyBodyText);
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Sorry, you haven't an email app!", Toast.LENGTH_LONG).show();
        }
    }

}
