/*
 * Runs a screen where the user picks a start point, an end point and a travel mode, then returns
 * the chosen route to its caller as an activity result. onCreate sets up the views, a location
 * manager and a billing helper, and passes the three point buttons to RoutingHelper, which owns
 * the click logic and the chosen coordinates. Points picked in the search or favorites screens
 * come back through onActivityResult and are pushed into RoutingHelper. The screen also offers an
 * offline vector map download: on each resume it shows either the download controls or the
 * offline-work panel, depending on whether the unpacked .map file exists, and restarts the
 * progress-polling thread if it has ended.
 */
package com.beldario.cityguides.map_module;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.billing.AccessHelper;
import com.beldario.cityguides.billing.BillingActivity;
import com.beldario.cityguides.billing.BillingHelper;
import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.helper.UnzipReceiver;
import com.beldario.cityguides.menu.DownloadButton;
import com.beldario.cityguides.utils.ColorsManager;

import java.io.File;

@SuppressWarnings("deprecation")
public class RoutingActivity extends SubActivity
{
    final String LOG_TAG = "RoutingActivity";

    // routing code
    public static final String BROADCAST_ACTION = "com.beldario.routing.downloadfinished";
    public static final int REQUEST_CODE = 6546;

    UnzipReceiver unzipReceiver;
    MapForgeDownloadReceiver mapForgeDownloadReceiver;

    ProgressBar vectorLoader; // vector map loader
    String vectorMapFileName, vectorMapUrl;
    public DownloadHelper downloadHelper;

    MyLocationManager myLocationManager;

    // routing button
    public RoutingHelper routingHelper;

    View downloadContainer;
    View offlineWorkLL;

    DownloadButton vectorDownloadButton;

    boolean isBackToMainMenu;
    AccessHelper accessHelper;
    BillingHelper billingHelper;

    public Button buyButton;

    RadioButton footRadio, carRadio;

    /**
     * Gives the base class this activity's log tag, so its logs and this class's own Log calls
     * share one tag.
     */
    @Override
    public void setTag()
    {
        TAG = LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.routing);
        setBarParams();

        // When true, both the back key and the action bar home button return to MainActivity
        // instead of doing the default back navigation.
        isBackToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);

        // routing code
        downloadContainer = findViewById(R.id.routing_container);
        offlineWorkLL = findViewById(R.id.routing_offline_work);

        // The location callback is left empty. RoutingHelper reads the current fix on demand
        // through getLocation, so only the periodic updates matter: they start in onResume and
        // stop in onPause.
        myLocationManager = new MyLocationManager(this)
        {
            @Override
            public void onLocationAvailable(Location location)
            {

            }

        };

        downloadHelper = new DownloadHelper(this);
        // Keeps the stored name without its .zip suffix, so "city.zip" becomes "city". That base
        // name is reused for the downloaded file "city.zip", the unpack folder "city-gh/" and the
        // map file "city.map".
        vectorMapFileName = myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
        vectorMapUrl = myPreferencesManager.loadStringPreferences("offline_map_url");
        // Points the download at the -v3 archive, so ".../city.zip" becomes ".../city-v3.zip".
        // This matches the size that getVectorMapFileSize reads from offline_map_file_size_v3.
        vectorMapUrl = vectorMapUrl.replace(".zip", "-v3.zip");

        vectorLoader = (ProgressBar) findViewById(R.id.routing_loader);
        vectorDownloadButton = (DownloadButton) findViewById(R.id.routing_download);
        vectorDownloadButton.setBackGround(getResources().getColor(R.color.LightGrey));
        ColorsManager colorsManager = new ColorsManager(this);
        final int titleColor = colorsManager.getTitleColor(myPreferencesManager);


        // The layout may not contain a buy button, so every use checks it for null. checkBuyButton
        // sets its visibility on each resume.
        buyButton = (Button) findViewById(R.id.routing_buy_button);
        if (buyButton != null)
        {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoutingActivity.this, BillingActivity.class);
                    intent.putExtra("from", "routing");
                    startActivity(intent);
                }
            });
        }

        accessHelper = new AccessHelper();

        footRadio = (RadioButton) findViewById(R.id.routing_foot_radio);
         // The two radios are kept exclusive by hand. Checking one unchecks the other, tells
         // RoutingHelper the mode (false is foot, true is car) and swaps the highlight colors.
         // Only the checked event acts: the unchecked callback fired by setChecked(false) falls
         // through, so the two listeners don't trigger each other back and forth. routingHelper is
         // created later in onCreate, which is why it is null-checked.
         footRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    carRadio.setChecked(false);
                    if (routingHelper != null) {
                        routingHelper.setRouteType(false);
                    }
                    footRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
                    carRadio.setBackgroundColor(getResources().getColor(R.color.White));
                } 
            }
        });

        carRadio = (RadioButton) findViewById(R.id.routing_car_radio);
        carRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    footRadio.setChecked(false);
                    if (routingHelper != null) {
                        routingHelper.setRouteType(true);
                    }
                    carRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
                    footRadio.setBackgroundColor(getResources().getColor(R.color.White));
                } 
            }
        });

        Button startPoint = (Button) findViewById(R.id.routing_start_point);
        startPoint.setBackgroundColor(titleColor);
        startPoint.setText(getString(R.string.routing_from));

        Button endPoint = (Button) findViewById(R.id.routing_end_point);
        endPoint.setText(getString(R.string.routing_to));
        endPoint.setBackgroundColor(titleColor);


        Button generate = (Button) findViewById(R.id.routing_generate_route);
        generate.setText(getString(R.string.routing_get_directions));
        generate.setBackgroundColor(titleColor);



        // The billing helper overrides saveUserStatusToServer with a no-op, and its service is
        // stopped in onDestroy.
        billingHelper = new BillingHelper(this, true, "routing")
        {
            @Override
            public void saveUserStatusToServer(boolean isPremium)
            {

            }

        };

        // RoutingHelper attaches its own click listeners to startPoint, endPoint and generate in
        // its constructor. It must therefore be built after those buttons have been looked up and
        // styled.
        routingHelper = new RoutingHelper(this,
                myPreferencesManager,
                myLocationManager,
                startPoint,
                endPoint,
                generate,
                billingHelper,
                accessHelper);


        IntentFilter intentFilter;
        intentFilter = new IntentFilter(BROADCAST_ACTION);
        // The receiver is registered on the activity itself, not the application context, so
        // onDestroy must unregister it.
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, intentFilter);
    }

    /**
     * Shows the buy button only while AccessHelper reports that access is denied. It runs on every
     * resume, so the button hides after the user returns from a purchase in BillingActivity.
     */
    private void checkBuyButton()
    {
        if (accessHelper.isAccessDenied(this, myPreferencesManager))
        {
            if (buyButton != null)
                buyButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (buyButton != null)
                buyButton.setVisibility(View.GONE);
        }
    }

    /**
     * The progress-polling thread returned by DownloadHelper.showProgress. onResume checks isAlive
     * on it so that a second poller isn't started while one is still running.
     */
    Thread showVectorProgressThread;

    // vector map button

    public void startVectorMapDownload()
    {
        // Listens for DownloadManager completion and notification clicks for this map name;
        // registered per download on the application context, not the activity, and it
        // unregisters itself once the download succeeds.
        mapForgeDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, vectorMapFileName);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter2.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(mapForgeDownloadReceiver, filter2);
        // Passes the expected size from preferences (0 when it is missing or unparsable), the -v3
        // URL and the .zip file name built from the base map name.
        downloadHelper.beginDownload(getVectorMapFileSize(), vectorMapUrl, vectorMapFileName + ".zip", 0, true);
        int downloadType = 0; // 0 - vector map
        // Stores the new poller so onResume won't start a duplicate, then switches the button to
        // cancel mode for this download type.
        showVectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorDownloadButton, downloadType);
        vectorDownloadButton.setType("cancel", downloadType);
    }

    /**
     * Unpacked map path, e.g. name "city" gives <files folder>/city-gh/city.map.
     */
    private File getVectorMapFile()
    {
        return new File(new Helper(this).getMobotexFolder() +
                vectorMapFileName + "-gh/", vectorMapFileName + ".map");
    }

    /**
     * Runs on every resume. If the unpacked map exists and a map name is set, the download
     * container is hidden and the offline-work panel is shown. Otherwise the button is reset to
     * startDownload with zero progress and the container is shown. In both cases the button is
     * given the unpack folder for its click handler.
     */
    public void checkVectorButton()
    {
        if (vectorDownloadButton == null)
            return;

        if (getVectorMapFile().exists() && !vectorMapFileName.equals(""))
        {
            if (downloadContainer != null)
                downloadContainer.setVisibility(View.GONE);

            if (offlineWorkLL != null)
                offlineWorkLL.setVisibility(View.VISIBLE);
        }
        else
        {
            vectorDownloadButton.setType("startDownload", 0);
            vectorLoader.setProgress(0);

            if (downloadContainer != null)
                downloadContainer.setVisibility(View.VISIBLE);

            if (offlineWorkLL != null)
                offlineWorkLL.setVisibility(View.GONE);
        }

        File folder = new File(new Helper(this).getMobotexFolder() +
                vectorMapFileName + "-gh/");

        vectorDownloadButton.setMyOnClickListener(this, this, folder);
    }

    /**
     * Returns the stored size as a float, or 0 when the preference is null, empty or not a number.
     * For example, "12.5" gives 12.5f and "abc" gives 0.
     */
    private float getVectorMapFileSize()
    {
        String fileSizeStr = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float fileSize = 0;
        if (fileSizeStr != null && !fileSizeStr.equals(""))
        {
            try
            {
                fileSize = Float.parseFloat(fileSizeStr);
            }
            catch (NumberFormatException ex) {}
        }
        return fileSize;
    }


    /**
     * Request code 464 comes from RoutingHelper's start-point picker and 741 from its end-point
     * picker, through search or favorites. Missing coordinate extras default to 0, which
     * RoutingHelper treats as an unset point.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // from search | from favorite
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // from
        if (requestCode == 464 && resultCode == RESULT_OK)
        {
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String name = data.getStringExtra("name");

            // The coordinates are set before the name because setStartName falls back to showing
            // those coordinates when the name is empty.
            routingHelper.setStartCoordinates(latitude, longitude);
            routingHelper.setStartName(name);
        }

        // to
        if (requestCode == 741 && resultCode == RESULT_OK)
        {
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String name = data.getStringExtra("name");

            routingHelper.setEndCoordinates(latitude, longitude);
            routingHelper.setEndName(name);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(LOG_TAG, "onPause");

        // Location updates follow the visible lifecycle: they stop here and restart in onResume,
        // and the client is disconnected in onStop.
        if(myLocationManager != null)
        {
            myLocationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();


        // vector

        checkVectorButton();

        checkBuyButton();

        if(myLocationManager != null)
        {
            myLocationManager.startPeriodicUpdates();
        }

        // Starts a progress poller if none exists yet or the previous one has finished. A thread
        // that is still alive, for example one started by startVectorMapDownload, is left running.
        if (showVectorProgressThread == null)
        {
            int downloadType = 0; // 0 - vector map
            showVectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorDownloadButton, downloadType);
        }
        else
        {
            if (showVectorProgressThread != null && !showVectorProgressThread.isAlive())
            {
                int downloadType = 0; // 0 - vector map
                showVectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorDownloadButton, downloadType);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back event (repeat count 0) is handled, and only when the screen was
        // opened with backToMainMenu. It returns to MainActivity, with CLEAR_TOP removing the
        // activities above it, and consumes the key. Every other case uses the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            if (isBackToMainMenu)
            {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button mirrors the back key. Without backToMainMenu it breaks out of
                // the switch and falls through to the base class.
                if (isBackToMainMenu)
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(myLocationManager != null)
        {
            myLocationManager.disconnectClient();
        }
    }

    @Override
    public void setBarParams()
    {
        // Called from onCreate right after setContentView. It enables the up arrow, colors the bar
        // with the titleColor field, titles it with the get-directions string and removes its
        // shadow by setting elevation to 0.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColor));
            actionBar.setTitle(getString(R.string.routing_get_directions));

            // remove actionBar dropshadow
            actionBar.setElevation(0);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases what onCreate acquired: the UnzipReceiver registered on this activity and the
        // billing helper's service.
        unregisterReceiver(unzipReceiver);

        billingHelper.stopService();
    }
}
