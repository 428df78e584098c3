/*
 * Launch screen that applies the saved language, color and title, then settles write access to
 * external storage before starting the data load. On Android 6.0 and later the load waits for the
 * permission dialog. checkStoragePermission either starts work at once or requests the permission.
 * onRequestPermissionsResult then either calls startWork or shows a dialog whose buttons retry the
 * request or go on without it. startWork starts BinderService and asks for the main menu.
 */
package com.beldario.cityguides.start;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.binder_module.BinderService;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.MyContextWrapper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.utils.ColorsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends StartJsonActivity {

    final String LOG_TAG = "StartActivity";

    /**
     * Android calls this before onCreate, so myPreferencesManager is assigned here and is ready
     * when onCreate reads it. A non-empty "user_lang_pref" wraps the context in that language; an
     * empty value keeps the system locale.
     */
    protected void attachBaseContext(Context context) {
        myPreferencesManager = new MyPreferencesManager(context);
        String l = myPreferencesManager.loadStringPreferences("user_lang_pref");
        if(!l.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(context, l));
        } else {
            super.attachBaseContext(context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseUtil.logEvent("start_onCreate", new Bundle());

        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.start_main_layout);
        int titleColor = new ColorsManager(this).getTitleColor(myPreferencesManager);
        // A title color of 0 means none is stored, so the layout keeps its own background.
        if(titleColor != 0)  mainLayout.setBackgroundColor(titleColor);

        // The stored title is keyed per app id; an empty value falls back to the app name.
        String title = myPreferencesManager.loadStringPreferences("region_bind_activity_name_" + appId);
        TextView textView = (TextView) findViewById(R.id.start_text);
        textView.setText(title.isEmpty() ? getString(R.string.app_name) : title);
        // Called last so the views are set up before the permission flow can reach startWork.
        checkStoragePermission();
    }

    private void startWork() {
        // The event name separates a run with no earlier data (empty oldHash) from one that has
        // some.
        if(oldHash.equals("")) {
            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_startWork", new Bundle());
        }

        downloadMapRelations();
        launchStatus.setText(R.string.start_begin_receive_data);
        loadMainMenu();
    }

    private void downloadMapRelations() {
        Intent binderIntent = new Intent(this, BinderService.class);
        startService(binderIntent);
    }

    private boolean isDownloadManagerAvailable() {
        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED &&
                state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    public void sendEvent(String section, String cEvent, String oEvent) {
        // Each call logs one pair, cEvent to oEvent, under section; for example ("start",
        // "permission", null) logs {permission=load} under "start".
        if(oEvent == null || oEvent.isEmpty()) oEvent = "load";

        Map<String, String> loginMap = new HashMap<>();
        loginMap.put(cEvent, oEvent);
        FlurryUtil.logEvent(section, loginMap);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /////Permission
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 417;
    private void checkStoragePermission() {

        // Below 6.0 storage access is granted at install, so work starts at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionsNeeded = new ArrayList<>();

            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissionsNeeded.size() > 0) {
                Log.d(LOG_TAG, "hasStoragePermission = "+ hasStoragePermission);
                // After the request, startWork runs only from onRequestPermissionsResult, which
                // matches this request by code 417, so it is not started twice.
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            } else {
                startWork();
            }
        } else {
            startWork();
        }
    }

    private static final int REQUEST_APP_SETTINGS = 446;
    private void goToPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    /**
     * With denied false the dialog also offers a button that repeats the permission check; with
     * denied true only the download button is shown. The download button marks the database as
     * needing an update and goes on without the permission. The dialog is not cancelable, so a
     * button must be chosen.
     */
    private void showPermissionAlert(final boolean denied) {

        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setMessage(getString(R.string.download_or_use_from_disk));

        String use_from_disk = getString(R.string.from_disk);
        if(!denied) {
            builder.setPositiveButton(use_from_disk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkStoragePermission();
                }
            });
        }

        builder.setNegativeButton(getString(R.string.wiki_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
                startWork();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for(int r : grantResults) {
                        // Any value other than 0 (PERMISSION_GRANTED) is a refusal. The first
                        // refusal picks the dialog and returns, so startWork is not reached here.
                        if(r != 0) {
                            // If the system still allows a rationale, the retry button is offered;
                            // otherwise the refusal is taken as final.
                            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                                sendEvent( "start", "permission", "alert 2");
                                showPermissionAlert(false);
                            } else {
                                sendEvent( "start", "permission", "alert 1");
                                showPermissionAlert(true);
                            }
                            return;
                        }
                    }
                }
                // Reached when every result is a grant, including an empty grantResults array from
                // a cancelled request.
                sendEvent( "start", "permission", "last");
                startWork();

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
