/*
 * Base of the map screens: a subclass supplies the markers, the list adapter and the info window,
 * and this class decides where they appear. onCreate builds the helpers, registers the unzip
 * receiver, shows the fragment chosen by mapTrigger, then loads markers on a worker thread into
 * the shared data field. Each load ends in refreshAllPossibleFragments, which updates only the
 * fragments currently added. Search and routing results always switch to the offline map first,
 * since they need mapOsmForgeFragment to exist. onDestroy releases the receiver, the billing
 * service and the location client.
 */
package com.beldario.cityguides.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.AttractionDetailActivity;
import com.beldario.cityguides.ads.NativeAdsHelper;
import com.beldario.cityguides.billing.AccessHelper;
import com.beldario.cityguides.billing.BillingHelper;
import com.beldario.cityguides.binder_module.BindHelper;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.GeoPoint;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.UnZipHelper;
import com.beldario.cityguides.helper.UnzipReceiver;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.interfaces.OnSuperMap;
import com.beldario.cityguides.interfaces.OnSuperMapToolbar;
import com.beldario.cityguides.views.SignInSnackBar;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.util.HashMap;

/**
 * Base of the map screens: loads the screen's markers, shows them as a list, on the online map
 * or on the offline map (mapTrigger), answers the search (133) and routing (174) results,
 * follows the map unzip, and lays the purchase overlay over the offline map while access is
 * denied.
 */
public abstract class SuperMapActivity extends SuperOfflineMapActivity implements OnSuperMap,
        OnSuperMapToolbar, OnNoSignIn {
    private static final String LOG_TAG = "SuperMapActivity";
    /**
     * Identifies this screen's permission request in onRequestPermissionsResult.
     */
    private static final int GPS_REQUEST = 4411;

    /** What the markers of a screen are. */
    public enum DataType { MARKERS, ATTRACTIONS, FOURSQUARE }

    public MapOsmForgeFragment mapOsmForgeFragment;
    public MyMapFragment myMapFragment;
    public MapListViewFragment mapListViewFragment;
    public ListView lv;
    /**
     * Shared with the fragments and replaced by the subclasses' getAllMarkers on a worker thread;
     * it starts empty, so a fragment shown before the first load sees zero markers.
     */
    public SparseArray<HashMap<String, String>> data = new SparseArray<>();
    public FragmentManager fm;
    public View switcherLayout;
    public String appId;
    public String userId;
    public String lang;
    public Helper helper;
    public MapHelper mapHelper;
    public BindHelper bindHelper;
    public String mapType = "";
    public MyLocationManager myLocationManager;
    public InfoWindowHelper infoWindowHelper;
    public BillingHelper billingHelper;
    private UnzipReceiver unzipReceiver;
    private FrameLayout nativeAdContainer;
    private View buyLayout;

    protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

    protected abstract BaseAdapter getMarkersAdapter();

    protected abstract void showInfoWindow(HashMap<String, String> markerInfo, View view, GoogleMap map);

    public abstract void hideInfoWindow();

    protected abstract void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView);

    public abstract boolean isInfoWindowAdded();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first: the views looked up below must already be in the layout.
        super.onCreate(savedInstanceState);
        fm = getSupportFragmentManager();
        switcherLayout = findViewById(R.id.map_switcher_layout);
        nativeAdContainer = (FrameLayout) findViewById(R.id.map_native_ad_container);
        buyLayout = findViewById(R.id.map_buy_layout);
        helper = new Helper(this);
        appId = new Settings().getAppId(this);
        userId = FirebaseUtil.getUserId();
        mapHelper = new MapHelper(myPreferencesManager);
        bindHelper = new BindHelper();
        infoWindowHelper = new InfoWindowHelper(this);
        // A new location only rebuilds the list, so that distances follow the user; the maps are
        // left alone.
        myLocationManager = new MyLocationManager(this) {
            @Override
            public void onLocationAvailable(Location location) {
                if (mapListViewFragment != null && mapListViewFragment.isVisible()) {
                    setMyAdapter(location, mapListViewFragment.circleView, mapListViewFragment.circleSmallView);
                }
            }
        };
        // This screen reports no premium status to the server.
        billingHelper = new BillingHelper(this, true, "map") {
            @Override
            public void saveUserStatusToServer(boolean isPremium) {
            }
        };
        // The list fragment is created up front, while the two map fragments are created only when
        // first shown.
        mapListViewFragment = new MapListViewFragment();
        unzipReceiver = new UnzipReceiver(this);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(unzipReceiver, new IntentFilter("com.beldario.supermap.downloadfinished"));
        updateLang();
        // The fragment is shown before the markers exist; getAllMarkersAsync then fills data and
        // refreshes it.
        replaceFragment();
        getAllMarkersAsync();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(unzipReceiver);
        billingHelper.stopService();
        myLocationManager.disconnectClient();
        super.onDestroy();
    }

    int titleColorValue() {
        return titleColor;
    }

    public void updateLang() {
        lang = helper.getLangWithoutZZ();
    }

    /** Loads data off the UI thread, then refreshes the shown fragments. */
    protected void getAllMarkersAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread, so the subclasses' database reads stay off the UI thread;
                // OfflineMapActivity makes its version synchronized because favourites loading can
                // start a second load.
                getAllMarkers();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Back on the UI thread: keep the info window, refresh the list too, and include
                // the offline map.
                refreshAllPossibleFragments(false, false, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes the list (at the last known location), the online map markers and, when shown,
     * the offline map markers (hiding the info window when asked).
     */
    public void refreshAllPossibleFragments(boolean withHideInfo, boolean onlyMaps, boolean withOfflineMap) {
        // onlyMaps skips the list, e.g. when only the maps' markers changed.
        if (!onlyMaps && mapListViewFragment != null && mapListViewFragment.isAdded()) {
            setMyAdapter(myLocationManager.getLocation(), mapListViewFragment.circleView,
                    mapListViewFragment.circleSmallView);
            mapListViewFragment.checkNoItemsText();
        }
        if (myMapFragment != null && myMapFragment.isAdded()) {
            myMapFragment.showMarkers();
        }
        if (withOfflineMap && mapOsmForgeFragment != null && mapOsmForgeFragment.isAdded()) {
            mapOsmForgeFragment.refreshAllMarkersAsync(withHideInfo);
        }
    }

    /** Shows the list, the online map or the offline map, as mapTrigger says. */
    public void replaceFragment() {
        Fragment fragment;
        // Any other value, such as "list", shows the list.
        if (mapTrigger.equals("offline_map")) {
            allocateOfflineMapButton();
            if (mapOsmForgeFragment == null) {
                // Created once and reused; its top offset is the toolbar plus status bar height.
                mapOsmForgeFragment = MapOsmForgeFragment.newInstance(dataType, titleColor,
                        getToolbarHeight() + getStatusBarHeight(), false,
                        myPreferencesManager.loadStringPreferences("admob_number_banner"),
                        goToLatitude, goToLongitude, 0, appId);
            }
            // 2 records offline and 1 online; replaceFragmentToLastMap reads the value back.
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
            fragment = mapOsmForgeFragment;
        } else if (mapTrigger.equals("online_map")) {
            allocateMapButton();
            if (myMapFragment == null) {
                myMapFragment = new MyMapFragment();
            }
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
            fragment = myMapFragment;
        } else {
            allocateListButton();
            fragment = mapListViewFragment;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.map_fragment_container, fragment);
        ft.commitAllowingStateLoss();
        // Runs the replace now, so callers such as onActivityResult can use mapOsmForgeFragment
        // right after.
        fm.executePendingTransactions();
    }

    /** Back to the map type the user used last (1 online, else offline). */
    public void replaceFragmentToLastMap() {
        // Any value other than 1, including none saved yet, gives the offline map.
        mapTrigger = myPreferencesManager.loadIntPreferences("map_setting_type_user") == 1 ? "online_map" : "offline_map";
        replaceFragment();
    }

    public void showSecondSmallCircle(int visibility) {
        // The listener is set again on each call, replacing the previous one.
        smallCircleSecond.setVisibility(visibility);
        smallCircleSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapOsmForgeFragment != null && mapOsmForgeFragment.isVisible()) {
                    mapOsmForgeFragment.findMyLocation();
                }
            }
        });
    }

    public void closeNativeAd() {
        nativeAdContainer.removeAllViews();
        nativeAdContainer.setVisibility(View.GONE);
    }

    public void showNativeAd() {
        nativeAdContainer.setVisibility(View.VISIBLE);
        // The ad loads only into an empty container; closeNativeAd empties it, so the next show
        // loads a new one.
        if (nativeAdContainer.getChildCount() == 0) {
            new NativeAdsHelper(this, Settings.isEasyMap, Settings.isUserCanChangeId)
                    .addNativeAd(nativeAdContainer, NativeAdsHelper.NATIVE_AD_TYPE.MAP);
        }
    }

    @Override
    public void showNoEnterSnackBar() {
        new SignInSnackBar().createAndShowSnack(mapMain, helper);
    }

    /** Opens the marker's contact page: the pager of its map's markers, at this one. */
    public void openContactPageActivity(HashMap<String, String> item) {
        Intent intent = new Intent(this, AttractionDetailActivity.class);
        intent.putExtra("map_id", item.get("map_id"));
        // A row missing one of these keys passes a null extra.
        intent.putExtra("server_id", item.get("server_id"));
        intent.putExtra("title", item.get("name"));
        startActivity(intent);
    }

    @Override
    public boolean checkGpsPermission() {
        // Only fine location is checked, though both fine and coarse are requested.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestGpsPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the permission instead of reading grantResults, so any answer that leaves fine
        // location granted starts position updates.
        if (requestCode == GPS_REQUEST && checkGpsPermission() && mapOsmForgeFragment != null
                && mapOsmForgeFragment.isAdded()) {
            mapOsmForgeFragment.addPositionListener();
        }
    }

    @Override
    public boolean isInternetAvailable() {
        return helper.isInternetAvailable();
    }

    /** Without the offline map the fragment shows its download bar. */
    @Override
    public void checkDownloadButton() {
        // Nothing happens while the offline fragment is not added.
        if (isNeedDownloadOfflineMap() && mapOsmForgeFragment != null && mapOsmForgeFragment.isAdded()) {
            mapOsmForgeFragment.readyToDownload();
        }
    }

    @Override
    public void updateOfflineMap() {
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.isVisible()) {
            mapOsmForgeFragment.refreshMap(true);
        }
    }

    /** The purchase overlay over the offline map, shown while access is denied. */
    public void setUpBuyLayout() {
        // Re-evaluated on each call, so the overlay disappears once access is granted.
        boolean denied = new AccessHelper().isAccessDenied(this, myPreferencesManager);
        buyLayout.setVisibility(denied ? View.VISIBLE : View.GONE);
        Button buy = (Button) findViewById(R.id.map_buy_button);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.buyPressed(false);
            }
        });
    }

    /** Unzips a downloaded offline map found next to the maps. */
    public void startUnzip() {
        // The path is built by plain concatenation, so the folder string has to end with a
        // separator.
        File zip = new File(helper.getMobotexFolder() + getMapFileName() + ".zip");
        if (zip.exists()) {
            new UnZipHelper().unzipFile(this, zip, null, null);
        }
    }

    /** Centre of the markers' bounds; the altitude carries a zoom that shows them all. */
    public GeoPoint calculateMapCenter() {
        // With no markers the map falls back to the centre saved in the preferences at the default
        // zoom.
        if (data.size() == 0) {
            return new GeoPoint(parse("latitude_center"), parse("longitude_center"), getAltitudeForMapCenter());
        }
        // Each start value is the far end of its valid range, so the first row sets all four
        // bounds.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (int i = 0; i < data.size(); i++) {
            double lat = MapHelper.getLat(data.valueAt(i));
            double lng = MapHelper.getLng(data.valueAt(i));
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng);
            maxLng = Math.max(maxLng, lng);
        }
        // E.g. markers at 50.0,30.0 and 50.5,30.2 give centre 50.25,30.1 with a span of 0.5.
        return calcCenterBtw2Point(minLat, minLng, maxLat, maxLng);
    }

    /** Midpoint of two points, with a zoom that fits both. */
    public GeoPoint calcCenterBtw2Point(double lat1, double lng1, double lat2, double lng2) {
        double span = Math.max(Math.abs(lat1 - lat2), Math.abs(lng1 - lng2));
        // Zoom is floor(log2(360/span)) clamped to 2..18: span 0.5 gives log2(720) ≈ 9.49, so zoom
        // 9; a single point (span 0) gets 16.
        int zoom = span <= 0 ? 16 : (int) Math.max(2, Math.min(18, Math.floor(Math.log(360 / span) / Math.log(2))));
        return new GeoPoint((lat1 + lat2) / 2, (lng1 + lng2) / 2, zoom);
    }

    /** The city's default zoom. */
    public int getAltitudeForMapCenter() {
        return 12;
    }

    private double parse(String key) {
        try {
            return Double.parseDouble(myPreferencesManager.loadStringPreferences(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        // Search result: replaceFragment runs first so the offline fragment exists, then the map
        // jumps to the point at zoom 17.
        if (requestCode == 133) {
            goToLatitude = intent.getDoubleExtra("latitude", 0);
            goToLongitude = intent.getDoubleExtra("longitude", 0);
            mapTrigger = "offline_map";
            replaceFragment();
            mapOsmForgeFragment.setMapCenter(goToLatitude, goToLongitude, 17);
        }
        if (requestCode == 174) {
            final double startLat = intent.getDoubleExtra("startLat", 0);
            final double startLng = intent.getDoubleExtra("startLng", 0);
            final double endLat = intent.getDoubleExtra("endLat", 0);
            final double endLng = intent.getDoubleExtra("endLng", 0);
            String routingType = intent.getStringExtra("routingType");
            mapTrigger = "offline_map";
            replaceFragment();
            final String type = routingType;
            // Starts loading the routing graph for the chosen type; routing can only begin once
            // the fragment reports isReady.
            mapOsmForgeFragment.loadGraphStorage(type);
            // The wait runs on its own thread so the UI is not blocked; an interrupt only shortens
            // one pause.
            new Thread() {
                @Override
                public void run() {
                    // Waits up to 7 s for the graph, as the directions panel does.
                    for (int x = 0; x < 7 && !mapOsmForgeFragment.isReady(); x++) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException ignore) {
                        }
                    }
                    // Called after the wait whether or not the graph is ready, and from this
                    // worker thread rather than the UI thread.
                    mapOsmForgeFragment.readyToRoute(startLat, startLng, endLat, endLng, type);
                }
            }.start();
        }
    }
}
