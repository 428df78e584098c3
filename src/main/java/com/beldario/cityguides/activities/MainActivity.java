/*
 * Main screen of a city guide app, and the hub that menu helpers, the presenter and detail
 * fragments call back into. It opens other activities and adds detail overlays for an attraction,
 * restaurant, map marker or hotel on top of the main container. Each overlay goes on the back
 * stack, and Back or the toolbar's home button removes them one at a time. The four current*
 * fields record which item is shown; onSaveInstanceState saves that item and closes the overlays,
 * and restoreFragments reopens it either on recreation or, for the same instance, from onResume.
 * On start it can show a consent screen or promotional pop-up, a prompt to download maps, and it
 * logs the signed-in user's location to Firebase Realtime Database when it is 100 km or more from
 * every earlier logged point.
 */
package com.beldario.cityguides.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.fragments.HotelDetailFragment;
import com.evrotro.hotels.interfaces.DesignActivityInterface;
import com.evrotro.hotels.interfaces.OnDetailHotelListener;
import com.beldario.cityguides.MainMenuHelper;
import com.beldario.cityguides.MainViewHolder;
import com.beldario.cityguides.R;
import com.beldario.cityguides.ads.AdsHelper;
import com.beldario.cityguides.billing.BillingHelper;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.fragments.ContactPageFragment;
import com.beldario.cityguides.fragments.FourSqFragment;
import com.beldario.cityguides.fragments.GDPRFragment;
import com.beldario.cityguides.fragments.SinglePopUpFragment;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyAsyncTask;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.GuideHelper;
import com.beldario.cityguides.helpers.NoInternetSnack;
import com.beldario.cityguides.interfaces.OnBilling;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.interfaces.OnMainListener;
import com.beldario.cityguides.interfaces.OnMarkerControl;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.interfaces.OnPopUp;
import com.beldario.cityguides.map_module.MapGalleryActivity;
import com.beldario.cityguides.map_module.MyLocationManager;
import com.beldario.cityguides.model.MainModel;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.GuideSelectedArray;
import com.beldario.cityguides.objects.Marker;
import com.beldario.cityguides.objects.Restaurant;
import com.beldario.cityguides.objects.UserLog;
import com.beldario.cityguides.presenter.MainPresenter;
import com.beldario.cityguides.services.DownloadPicsService;
import com.beldario.cityguides.start.StartActivity;
import com.beldario.cityguides.views.SignInSnackBar;
import com.beldario.cityguides.weather.WeatherActivity;
import com.beldario.cityguides.weather.WeatherHelper;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.ZimHelperActivity;
import com.mobotex.zim.objects.ZimLang;
import com.mobotex.zim.objects.ZimMenu;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.simple.JSONArray;

/**
 * Implements eight listener interfaces. toolbar, appId, titleColor, myPreferencesManager,
 * coordinatorLayout, the drawer fields and helpers such as sendEvent are not declared here and
 * come from MainViewPagerActivity.
 */
public class MainActivity extends MainViewPagerActivity implements
        OnMainListener, DesignActivityInterface, OnDetailHotelListener,
        OnEventSend, OnNoSignIn, OnMarkerControl, OnBilling, OnPopUp {
    /**
     * Delay in milliseconds before the hotel detail makes the toolbar fully opaque again.
     */
    public static final int ANIMATION_DURATION = 500;
    /**
     * Preference key; when it holds true, showPopUpActivity opens neither the consent screen nor
     * the pop-up.
     */
    public static String IS_POPUP_DONT_SHOW = "is_pop_up_dont_show";
    /**
     * Preference key written by setGuideLang and read by getGuideLang.
     */
    private static final String GUIDE_LANG_PREF = "guide_lang_pref";
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";
    static final String TAG = "MainActivity";
    private static final String MAIN_MENU_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    private Helper helper;
    private HotelDetailFragment hotelDetailFragment;
    /**
     * Static, so it lives for the whole process: once set, a recreated activity does not run the
     * pop-up and consent check again.
     */
    public static boolean isPopupShowed = false;
    private ContactPageFragment contactPageFragment;
    private AttractionFragment attractionFragment;
    private FourSqFragment fourSqFragment;
    /**
     * The hotel, restaurant, marker and pop-up fragments are built once in onCreate and reused,
     * while attractionFragment is rebuilt on each open and stays null until the first one, which
     * is why every use of it is null-checked.
     */
    private SinglePopUpFragment popUpFragment;

    private FragmentManager fm;
    /**
     * Read only once, in onCreate; null means no signed-in user and blocks favorites and the
     * location log.
     */
    @Nullable
    private String userId = null;

    private FirebaseUtil firebaseUtil;

    private Snackbar snackbar;
    private BillingHelper billingHelper;
    /**
     * The open methods set one of these four and clear the other three; onSaveInstanceState reads
     * them.
     */
    private Marker currentMarker = null;
    private Attraction currentAttraction = null;
    private Hotel currentHotel = null;
    private Restaurant currentRestaurant = null;

    /** The detail saved and closed by onSaveInstanceState, reopened by onResume if kept. */
    private Bundle detailClosedOnSave = null;
    private MainPresenter presenter;
    /**
     * Set after the first non-null location fix, so later fixes from the same manager trigger no
     * further Firebase checks.
     */
    private boolean isLocationCalled = false;
    private DatabaseReference mDatabase;
    private GuideHelper guideHelper;
    private MainMenuHelper mainMenuHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first because the inherited fields used below, such as myPreferencesManager,
        // appId and titleColor, must be ready before createGuideArray and the helpers use them.
        super.onCreate(savedInstanceState);

        firebaseUtil = new FirebaseUtil();
        helper = new Helper(this);

        // Billing helper tagged "main"; its network query starts right away, so billing callbacks
        // can arrive before mainMenuHelper is created further down.
        billingHelper = new BillingHelper(this, false, "main") {
            @Override
            public void saveUserStatusToServer(boolean isPremium) {

            }
        };
        billingHelper.makeNetworkQuery();
        billingHelper.setOnBilling(this);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Must exist before createGuideArray, which reads page ids and JSON through it.
        guideHelper = new GuideHelper(this);

        createGuideArray(true);

        fm = getSupportFragmentManager();
        // Read before saveUserLog, which does nothing when this is null.
        userId = FirebaseUtil.getUserId();

        // Logs an analytics event marking the end of onCreate for launches whose intent carries
        // either start flag.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("is_new_from_start", false)) {
                firebaseUtil.logEvent("start_onCreate_end", new Bundle());
            }
            if (getIntent().getBooleanExtra("is_old_from_start", false)) {
                firebaseUtil.logEvent("start_old_onCreate_end", new Bundle());
            }
        }

        // Built before restoreFragments and showPopUpActivity, which open these instances.
        hotelDetailFragment = new HotelDetailFragment();
        fourSqFragment = new FourSqFragment();
        contactPageFragment = new ContactPageFragment();
        popUpFragment = SinglePopUpFragment.newInstance(titleColor);

        LinearLayout mainMenuContainer = findViewById(R.id.main_center_menu);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.activity_main_swiperefresh);
        saveUserLog();

        // With a saved state this reopens the detail that was visible; with null it does nothing.
        restoreFragments(savedInstanceState);
        startDownloadPics();

        showPopUpActivity();

        // The holder, menu helper, model and presenter share the same views; the presenter gets
        // this activity as its callback.
        MainViewHolder mainViewHolder = new MainViewHolder(mainMenuContainer,
                swipeRefreshLayout, coordinatorLayout);
        mainMenuHelper = new MainMenuHelper(this, myPreferencesManager, appId,
                mainViewHolder);

        MainModel mainModel = new MainModel(this, mainMenuHelper, mainViewHolder);

        presenter = new MainPresenter(mainViewHolder, mainModel, mainMenuHelper, appId, this);
        presenter.onCreate(this, savedInstanceState);

        checkFilesDir();
    }

    /**
     * The picture download service starts only when the Wi-Fi network reports connected; on mobile
     * data, or when the system returns no connectivity manager, nothing starts.
     */
    private void startDownloadPics() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = null;

        if (connManager != null)
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected()) {
            startService(new Intent(this, DownloadPicsService.class));
        }
    }

    /**
     * Checks the keys in the order marker, attraction, restaurant, hotel and reopens only the
     * first one present. onSaveInstanceState writes at most one of them, so in practice only one
     * is ever found.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        final Marker marker = (Marker) savedInstanceState.getSerializable("current_marker");
        if (marker != null) {
            openDetailMarker(marker);
            return;
        }

        final Attraction attraction = (Attraction) savedInstanceState.getSerializable("current_attraction");
        if (attraction != null) {
            openDetailAttraction(attraction);
            return;
        }

        final Restaurant restaurant = (Restaurant) savedInstanceState.getSerializable("current_restaurant");
        if (restaurant != null) {
            openDetailRestaurant(restaurant);
            return;
        }

        final Hotel hotel = (Hotel) savedInstanceState.getSerializable("current_hotel");
        if (hotel != null) {
            openDetailHotelFragment(hotel);
            return;
        }
    }

    /**
     * A null or empty URL skips the fetch, and the contact page shows without extra info. On
     * success the JSON goes into the shared contactPageFragment, which then reloads its view.
     */
    private void getAddInfoForMarker(String moreInfoUrl) {
        if (moreInfoUrl == null || moreInfoUrl.isEmpty())
            return;

        MyAsyncTask task = new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                contactPageFragment.setAdditionalInfo(jsonElement);
                contactPageFragment.loadMyView();
            }

            @Override
            public void onError() {
                showNetworkErrorToast();
            }
        };

        task.execute(moreInfoUrl);
    }

    private void getAddInfoForAttraction(String moreInfoUrl) {
        if (moreInfoUrl == null || moreInfoUrl.isEmpty())
            return;

        MyAsyncTask task = new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                // The callback reads attractionFragment when it runs, not when the task starts, so
                // it reaches whichever instance the field holds at that moment.
                if (attractionFragment != null) {
                    attractionFragment.setAdditionalInfo(jsonElement);
                    attractionFragment.loadMyView();
                }
            }

            @Override
            public void onError() {
                showNetworkErrorToast();
            }
        };

        task.execute(moreInfoUrl);
    }

    /**
     * The toast appears only while the device reports internet, so offline failures stay silent.
     */
    private void showNetworkErrorToast() {
        Helper helper = new Helper(this);
        if (helper.isInternetAvailable())
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the calling thread's name and asks the presenter to refresh favorites; the presenter
     * exists only after onCreate finishes.
     */
    @Override
    public void getFavorites() {
        Log.d("ThreadTest", "getFavorites: " + Thread.currentThread().getName());
        presenter.updateFavorites();
    }

    /**
     * Tries the store app's market: URI first; when no app handles it, ActivityNotFoundException
     * falls back to the web page for the same package.
     */
    public void openAppInStore(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void openRestaurants() {
        sendEvent("new_main_menu", "openRestaurant");

        Intent intent = new Intent(this, RestActivity.class);
        intent.putExtra("title", getString(R.string.restaurants));
        startActivity(intent);
    }

    @Override
    public void openWeather() {
        sendEvent("new_main_menu", "openWeather");

        Intent intent = new Intent(this, WeatherActivity.class);
        startActivity(intent);
    }

    /**
     * The event is sent on every call, but a second open while an attraction detail is resumed
     * returns before anything changes, so taps cannot stack two details.
     */
    @Override
    public void openDetailAttraction(final Attraction attraction) {
        Log.d(TAG, "openDetailAttraction");
        sendEvent("new_main_menu", "openDetailAttraction");

        if (attractionFragment != null && attractionFragment.isResumed())
            return;

        currentAttraction = attraction;
        currentRestaurant = null;
        currentMarker = null;
        currentHotel = null;

        // The toolbar is cleared, given the close icon and made transparent 200 ms later, on the
        // looper of the calling thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                changeHomeIndicatorToClose();
                hideActionBarBackground();
            }
        }, 200);

        // The extra info fetch starts before the new fragment exists; its result is applied to the
        // field assigned just below.
        getAddInfoForAttraction(attraction.getMoreInfoUrl());

        final Bundle bundle = new Bundle();
        bundle.putSerializable("attraction", attraction);

        // A fresh instance each time, unlike the other three detail fragments, which are reused
        // with new arguments.
        attractionFragment = AttractionFragment.newInstance(bundle);

        setStatusBarBgVisibility(View.VISIBLE);

        // The main database file name for this appId; the detail fragment reads its data from it.
        String mainDbFileName = new Settings().getDbFileName(this, appId, TAG);

        attractionFragment.setDbFileName(mainDbFileName);
        // Added only when not already present. addToBackStack lets the close methods remove it
        // with popBackStack, and commitAllowingStateLoss lets the commit go through even after the
        // state has been saved.
        if (!attractionFragment.isAdded() && !attractionFragment.isResumed()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.add(R.id.activity_main_container, attractionFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike openDetailAttraction there is no early return; the reused fourSqFragment gets new
     * arguments on every call.
     */
    @Override
    public void openDetailRestaurant(Restaurant restaurant) {
        Log.d(TAG, "openDetailRestaurant");
        sendEvent("new_main_menu", "openDetailRestaurant");

        currentRestaurant = restaurant;
        currentAttraction = null;
        currentMarker = null;
        currentHotel = null;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                changeHomeIndicatorToClose();
                hideActionBarBackground();
            }
        }, 200);

        Bundle fourBundle = new Bundle();

        // The toolbar height in pixels at this moment, which is 0 if the toolbar has not been laid
        // out yet.
        fourBundle.putInt("toolbarHeight", toolbar.getHeight());
        // The dp200 dimension converted to pixels and truncated to int; for example, 200 dp on a
        // 2.5 density screen gives 500.
        fourBundle.putInt("placeHolderHeight", (int) getResources().getDimension(R.dimen.dp200));
        fourBundle.putSerializable("foursquare", restaurant);
        fourBundle.putBoolean("isFromGoogleMap", true);
        fourBundle.putBoolean("showHeaderImmediately", true);
        fourBundle.putString("appId", appId);
        fourBundle.putInt("titleColor", titleColor);

        fourSqFragment.setArguments(fourBundle);
        setStatusBarBgVisibility(View.VISIBLE);

        String mainDbFileName = new Settings().getDbFileName(this, appId, TAG);

        fourSqFragment.setDbFileName(mainDbFileName);
        if (!fourSqFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.add(R.id.activity_main_container, fourSqFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows a map marker in the reused contactPageFragment, with the same field reset, delayed
     * toolbar change and back-stack add as the other details.
     */
    @Override
    public void openDetailMarker(Marker marker) {
        sendEvent("new_main_menu", "openDetailMarker");

        currentMarker = marker;
        currentHotel = null;
        currentAttraction = null;
        currentRestaurant = null;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                changeHomeIndicatorToClose();
                hideActionBarBackground();
            }
        }, 200);

        // Loads into the single shared contact page, so a slow reply for an earlier marker can
        // still reach it.
        getAddInfoForMarker(marker.getMoreInfoUrl());

        Bundle arguments = new Bundle();
        arguments.putSerializable("marker", marker);
        contactPageFragment.setArguments(arguments);

        setStatusBarBgVisibility(View.VISIBLE);

        String mainDbFileName = new Settings().getDbFileName(this, appId, TAG);

        contactPageFragment.setDbFileName(mainDbFileName);
        if (!contactPageFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.add(R.id.activity_main_container, contactPageFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Same flow as the restaurant detail, but the hotel view also restores toolbar opacity after
     * ANIMATION_DURATION.
     */
    @Override
    public void openDetailHotelFragment(Hotel hotel) {
        sendEvent("new_main_menu", "openDetailHotel");

        currentHotel = hotel;
        currentMarker = null;
        currentRestaurant = null;
        currentAttraction = null;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                changeHomeIndicatorToClose();
                hideActionBarBackground();
            }
        }, 200);

        setStatusBarBgVisibility(View.VISIBLE);

        int placeHolderHeight = (int) getResources().getDimension(R.dimen.dp200);
        int toolbarHeight = toolbar.getHeight();

        Bundle hotelBundle = new Bundle();
        hotelBundle.putSerializable("hotel", hotel);
        hotelBundle.putInt("placeHolderHeight", placeHolderHeight);
        hotelBundle.putBoolean("isFromGoogleMap", true);
        // The currency is always USD here, whatever the device locale.
        hotelBundle.putString("currency", "USD");
        hotelBundle.putInt("titleColor", titleColor);
        hotelBundle.putBoolean("showHeaderImmediately", true);
        hotelBundle.putInt("toolbarHeight", toolbarHeight);

        hotelDetailFragment.setArguments(hotelBundle);

        // After 500 ms showActionBar sets the toolbar alpha back to 1, which no other detail does.
        final Handler showActionBarH = new Handler();
        showActionBarH.postDelayed(new Runnable() {
            @Override
            public void run() {
                showActionBar();
            }
        }, ANIMATION_DURATION);

        if (!hotelDetailFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.add(R.id.activity_main_container, hotelDetailFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Changes only alpha; the toolbar keeps its layout space and still receives touches.
     */
    private void showActionBar() {
        toolbar.setAlpha(1f);
    }

    private void hideActionBar() {
        toolbar.setAlpha(0f);
    }

    /**
     * The close icon stays until setDefIconToBar, called by each close method, restores the
     * default one.
     */
    public void changeHomeIndicatorToClose() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
    }

    /**
     * Counts the map_id rows in the main database's map list and closes the database before any UI
     * work.
     */
    private void showNoDataBaseSnack() {
        String mainDbFileName = new Settings().getDbFileName(this, appId, TAG);

        Log.d(TAG, "mainDbFileName: " + mainDbFileName);

        MapList mapList = new MapList(this, mainDbFileName);
        SparseArray mapIdes = mapList.select(new String[]{"map_id"});

        Log.d(TAG, "mapIdes.size(): " + mapIdes.size());

        mapList.closeDatabase();

        // The download prompt is only shown when at most one map is present.
        if (mapIdes.size() > 1) {
            return;
        }

        // Indefinite, so it stays until its action or another dismissal. The field is overwritten
        // on each call, and both showPopUpActivity and closePopUpFragment call this method.
        snackbar = Snackbar
                .make(coordinatorLayout,
                        getString(R.string.addresses_and_poi_not_downloaded),
                        Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.default_download),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();

                                // Without internet a notice is shown, but the flow still goes on
                                // to StartActivity.
                                if (!helper.isInternetAvailable())
                                    new NoInternetSnack(coordinatorLayout).show();

                                // Flags a database update before StartActivity opens; the stored
                                // hash stays, so a failed download is no first run.
                                MainActivity.this.myPreferencesManager.saveIntPreferences("is_db_need_update", 1);

                                Intent intent = new Intent(MainActivity.this,
                                        StartActivity.class);
                                startActivity(intent);
                            }
                        });

        snackbar.show();
    }

    @Override
    public void openGallery() {

        sendEvent("new_main_menu", "openGallery");

        // The gallery opens only with internet; otherwise a no-internet snackbar appears instead.
        if (helper.isInternetAvailable()) {
            startActivity(new Intent(this, MapGalleryActivity.class));
        } else {
            new NoInternetSnack(coordinatorLayout).show();
        }
    }

    @Override
    public void openHotelSearch() {
        sendEvent("new_main_menu", "openHotelSearch");

        // Passes the main database name, the fixed table "hotels" and the theme colour to the
        // hotel search.
        Intent newIntent = new Intent(this, HotelActivity.class);

        String mainDbFileName = new Settings().getDbFileName(this, appId, TAG);

        newIntent.putExtra("db_name", mainDbFileName);
        newIntent.putExtra("table_name", "hotels");
        newIntent.putExtra("main_color", titleColor);

        startActivity(newIntent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The drawer toggle is synced only on API 11 and up.
        if (Build.VERSION.SDK_INT >= 11)
            mDrawerToggle.syncState();
    }


    @Override
    public void setGuideLang(String lang) {
        myPreferencesManager.saveStringPreferences(GUIDE_LANG_PREF, lang);
    }

    /**
     * A stored language is returned unchecked. With none stored, the device language is used only
     * if it is one of the ten listed codes: "de" stays "de", while "pl" becomes "en".
     */
    private String getGuideLang() {
        String lang = myPreferencesManager.loadStringPreferences(GUIDE_LANG_PREF);

        Log.d("Guides", "lang = " + lang);

        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();

            if (!lang.equals("ru") && !lang.equals("de") && !lang.equals("fr") && !lang.equals("es")
                    && !lang.equals("pt") && !lang.equals("it") && !lang.equals("ja")
                    && !lang.equals("zh") && !lang.equals("ko") && !lang.equals("en")) {
                lang = "en";
            }
        }

        return lang;
    }

    /**
     * Alpha 0 makes the colour fully transparent, so its RGB values have no effect. API 16 and up
     * use setBackground; older versions use setBackgroundDrawable.
     */
    public void hideActionBarBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            toolbar.setBackground(new ColorDrawable(Color.argb(0, 255, 128, 128)));
        else
            toolbar.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 255, 128, 128)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards the change so the drawer toggle can update its state.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * zim_id is sent only for a non-null menu. Whether to show ads is decided by AdsHelper at
     * launch time, and the banner id is this activity's own unit id.
     */
    @Override
    public void openGuideDetail(ZimMenu zimMenu) {
        sendEvent("new_main_menu", "openGuideDetail");

        Intent intent = new Intent(this, ZimActivity.class);
        intent.putExtra("titleColor", titleColor);
        if (zimMenu != null)
            intent.putExtra("zim_id", zimMenu.getId());
        intent.putExtra("appId", appId);
        intent.putExtra("unitId", getAdUnitId());
        intent.putExtra("isShowAd", new AdsHelper(false, true, this).isNeedShowAds(this));
        startActivity(intent);
    }

    @Override
    public void openFavorites() {
        sendEvent("new_main_menu", "openFavorites");

        // userId is only read in onCreate, so signing in later does not open favorites until the
        // activity is created again.
        if (userId != null) {
            Intent intent = new Intent(this, FavoritesActivity.class);
            intent.putExtra("title", this.getString(R.string.default_favorite));
            startActivity(intent);
        } else {
            showNoEnterSnackBar();
        }
    }

    @Override
    public void showNoEnterSnackBar() {
        (new SignInSnackBar()).createAndShowSnack(coordinatorLayout, helper);
    }

    /**
     * This and the two methods below each start a guide activity with the selection under the same
     * "guideSelectedArray" key.
     */
    private void openSimpleActivity(GuideSelectedArray guideSelectedArray) {
        Intent intent = new Intent(this, GuideSimpleActivity.class);

        intent.putExtra("guideSelectedArray", guideSelectedArray);

        startActivity(intent);
    }

    private void openSimpleNoPicActivity(GuideSelectedArray guideSelectedArray) {
        Intent intent = new Intent(this, GuideSimpleNoPicActivity.class);
        intent.putExtra("guideSelectedArray", guideSelectedArray);
        startActivity(intent);
    }

    private void openFullActivity(GuideSelectedArray guideSelectedArray) {
        Intent intent = new Intent(this, GuideFullActivity.class);
        intent.putExtra("guideSelectedArray", guideSelectedArray);
        startActivity(intent);
    }

    /**
     * Looks up the page id stored for the guide language and stops if it is empty. It then tries
     * the local JSON file, then the bundled asset, and only when both are missing and loadFromWeb
     * is true asks guideHelper to download the page, passing this activity along.
     */
    @Override
    public void createGuideArray(boolean loadFromWeb) {
        String guideLang = getGuideLang();
        String pageId = guideHelper.getPageIdFromPref(guideLang, myPreferencesManager);

        if (pageId.isEmpty()) {
            return;
        }

        Object json = guideHelper.getJsonFromFile(pageId);

        if (json == null) {
            Object assetJson = guideHelper.getJsonFromAsset(pageId, guideLang);

            if (assetJson != null) {
                JSONArray jsonArray;

                // The cast throws ClassCastException if the asset's JSON root is not an array.
                jsonArray = (JSONArray) assetJson;
            } else {
                if (loadFromWeb) {
                    guideHelper.saveJsonFromWeb(guideLang, pageId, null, this);
                }
            }
        } else {
            JSONArray jsonArray;

            jsonArray = (JSONArray) json;
        }
    }

    /**
     * Keys are built from appId and language: the language under ZIM_LANG_PREF + appId, falling
     * back to helper.getLangWithoutZZ when empty, and the menu under ZIM_MENU_PREF + appId +
     * language, so appId "42" with "en" reads ZIM_MENU_PREF + "42en".
     */
    @Override
    public ZimMenu[] getGuideMenus() {
        ZimFileHelper zimFileHelper = new ZimFileHelper(this, appId);
        String savedLangKey = ZimHelperActivity.ZIM_LANG_PREF + appId;
        String savedLang = myPreferencesManager.loadStringPreferences(savedLangKey);

        if (savedLang.isEmpty())
            savedLang = helper.getLangWithoutZZ();

        Log.d("MyZim3", "Saved lang: " + savedLang);

        String savedMenuKey = ZimHelperActivity.ZIM_MENU_PREF + appId + savedLang;
        String savedMenuForLang = myPreferencesManager.loadStringPreferences(savedMenuKey);

        Log.d("MyZim3", "savedMenuForLang 1");

        ZimLang[] zimLangs = zimFileHelper.getCheckedZimLangs(appId);

        if (zimLangs == null)
            return null;

        Log.d("MyZim3", "zimLangs != null");

        // Only entries matching the saved language are considered. For a valid file, a menu JSON
        // saved in preferences wins over the menu in the file. An invalid file or a null menu lets
        // the loop go on, and null is returned when nothing matches.
        for (ZimLang zl : zimLangs) {
            if (zl.getLang().equals(savedLang)) {
                File zimDirectory = zimFileHelper.getZimDirectory();
                if (zimFileHelper.isZimValid(zl, zimDirectory, "MyZimMain")) {

                    // Menu
                    Gson gson = new Gson();
                    if (!savedMenuForLang.isEmpty()) {
                        Log.d("MyZim3", "from saved: " + savedMenuForLang);
                        ZimMenu[] menu = gson.fromJson(savedMenuForLang, ZimMenu[].class);

                        return menu;
                    } else {
                        Log.d("MyZim3", "from json");
                        ZimMenu[] menu = zl.getMenu();

                        if (menu != null) {
                            return menu;
                        } else {
                            Log.d("MyZim3", "Zim menu is null");
                        }
                    }
                } else {
                    Log.d("MyZim3", "Zim file NOT valid");
                }
            }
        }

        return null;
    }

    /**
     * Reloads with loadFromWeb false, so this refresh never starts another download, then redraws
     * the guide view.
     */
    @Override
    public void updateGuideJsonArray() {
        createGuideArray(false);
        mainMenuHelper.updateGuideView();
    }

    @Override
    public void setTag() {
    }

    @SuppressLint("NewApi")
    public void loadMyView() {
    }

    /**
     * Missing analytics consent (status 0) opens the consent screen even offline. Otherwise the
     * pop-up needs internet and an offline_map_access value other than 1. isPopupShowed is set
     * even when neither opens, so an offline first start does not retry within the process. The
     * map prompt check runs every time.
     */
    private void showPopUpActivity() {
        boolean isDontShowPopup = myPreferencesManager.loadBooleanPreferences(IS_POPUP_DONT_SHOW);

        boolean isNetworkAvailable = helper.isInternetAvailable();

        int killOsNumber = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (!isDontShowPopup) {
            if (!isPopupShowed) {
                isPopupShowed = true;
                if (Prefs.getAnalyticsConsentStatus() == 0) {
                    openGDPRFragment();
                } else if (isNetworkAvailable && killOsNumber != 1) {
                    openPopUpFragment();
                }
            }
        }

        showNoDataBaseSnack();
    }

    /**
     * A new instance each call that is not kept in a field, so the overlay checks in onBackPressed
     * and onOptionsItemSelected never see it.
     */
    private void openGDPRFragment() {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.activity_main_container, GDPRFragment.newInstance(titleColor));
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Logs popup_open, then adds the reused pop-up fragment to the back stack.
     */
    private void openPopUpFragment() {
        firebaseUtil.logEvent("popup_open", new Bundle());

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.activity_main_container, popUpFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Pops whatever back-stack entry is on top.
     */
    @Override
    public void closeFragment() {
        fm.popBackStack();
    }

    /**
     * The map prompt check runs again before the pop. The close event is logged only when asked,
     * and the pop removes the top entry, which is taken to be the pop-up.
     */
    @Override
    public void closePopUpFragment(boolean needSendEvent) {
        showNoDataBaseSnack();

        if (needSendEvent)
            firebaseUtil.logEvent("popup_close", new Bundle());

        fm.popBackStack();
    }

    @Override
    public void startNewSearch() {
        openHotelSearch();
    }

    public void checkFilesDir() {
    }

    /**
     * Home checks overlays in the order hotel, attraction, restaurant, pop-up, marker;
     * onBackPressed checks the marker before the pop-up. With no overlay, home opens the drawer
     * and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                Log.d(TAG, "Home !!!");

                if (hotelDetailFragment.isAdded()) {
                    closeHotelDetailFragment();
                    return true;
                }

                if(attractionFragment != null){
                    if (attractionFragment.isAdded()) {
                        closeAttractionDetailFragment();
                        return true;
                    }
                }
                if (fourSqFragment.isAdded()) {
                    closeFourSqrFragment();
                    return true;
                }

                if (popUpFragment.isAdded()) {
                    closePopUpFragment(true);
                    return true;
                }

                if (contactPageFragment.isAdded()) {
                    closeMarkerDetailFragment();
                    return true;
                }

                mDrawer.openDrawer(GravityCompat.START);
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each close restores the default icon and the toolbar look for the current scroll, then pops
     * one back-stack entry.
     */
    @Override
    public void closeHotelDetailFragment() {
        setDefIconToBar();

        configureToolbarByScroll(myScrollY);
        fm.popBackStack();
    }

    /**
     * After closing, the attraction and marker details also refresh favorites through the
     * presenter.
     */
    public void closeAttractionDetailFragment() {
        setDefIconToBar();

        configureToolbarByScroll(myScrollY);
        fm.popBackStack();

        getFavorites();
    }

    public void closeFourSqrFragment() {
        setDefIconToBar();

        configureToolbarByScroll(myScrollY);
        fm.popBackStack();
    }

    @Override
    public void closeMarkerDetailFragment() {
        setDefIconToBar();

        configureToolbarByScroll(myScrollY);
        fm.popBackStack();

        getFavorites();
    }

    /**
     * Closes one overlay per press, in this order: hotel, attraction, restaurant, marker, pop-up.
     * With none added, Back pops the back stack (the consent screen) or finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (hotelDetailFragment.isAdded()) {
            closeHotelDetailFragment();
            return;
        }

        if(attractionFragment != null){
            if (attractionFragment.isAdded()) {
                closeAttractionDetailFragment();
                return;
            }
        }
        if (fourSqFragment.isAdded()) {
            closeFourSqrFragment();
            return;
        }

        if (contactPageFragment.isAdded()) {
            closeMarkerDetailFragment();
            return;
        }

        if (popUpFragment.isAdded()) {
            closePopUpFragment(true);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Stores the flag under the "is_f" preference key.
     */
    @Override
    public void setIsF(boolean isF) {
        myPreferencesManager.saveBooleanPreferences("is_f", isF);
    }

    /**
     * Runs WeatherHelper.updateWeather with the preferences off the main thread, then refreshes
     * the weather view in onPostExecute on the main thread.
     */
    @Override
    public void updateWeather() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                WeatherHelper weatherHelper = new WeatherHelper();
                weatherHelper.updateWeather(myPreferencesManager);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mainMenuHelper.updateWeatherView();
            }
        }.execute();
    }

    /**
     * Reopens a detail closed by onSaveInstanceState when this same instance resumes. The field is
     * cleared before the reopen, so it happens only once.
     */
    @Override
    public void onResume() {
        super.onResume();

        presenter.onResume();
        mainMenuHelper.updateGuideView();
        if (detailClosedOnSave != null) {
            Bundle saved = detailClosedOnSave;
            detailClosedOnSave = null;
            restoreFragments(saved);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Without a signed-in user nothing starts. Only the first non-null location fix is passed on,
     * guarded by isLocationCalled.
     */
    private void saveUserLog() {
        if (userId == null)
            return;

        new MyLocationManager(this) {
            @Override
            public void onLocationAvailable(Location location) {
                if (location != null && !isLocationCalled) {
                    MainActivity.this.checkUserLocationChange(location);
                    MainActivity.this.isLocationCalled = true;
                }
            }
        };
    }

    /**
     * Reads this user's log for appId once. An empty node saves the current point as the first
     * entry; otherwise a new entry is written only if no stored point is within 100 km. The
     * timestamp is in seconds since the epoch.
     */
    private void checkUserLocationChange(final Location location) {
        if (userId == null)
            return;

        final long date = Calendar.getInstance().getTimeInMillis() / 1000;

        mDatabase.child("user_log").child(userId)
                .child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.getValue() == null) {
                            UserLog userLog = new UserLog(date, location.getLatitude(),
                                    location.getLongitude());
                            saveUserLogOnServer(userLog);

                            return;
                        }

                        Iterable<DataSnapshot> children = dataSnapshot.getChildren();

                        // The first pass returns with nothing saved as soon as any stored point is
                        // under 100 km away. For example, points 30 km and 250 km away stop it at
                        // the 30 km one.
                        for (DataSnapshot dataSnapshot1 : children) {
                            UserLog userLog = dataSnapshot1.getValue(UserLog.class);

                            Location checkLocation = new Location("provider");
                            checkLocation.setLatitude(userLog.getLatitude());
                            checkLocation.setLongitude(userLog.getLongitude());

                            // Location.distanceTo returns meters, so 100000 means 100 km.
                            int distance = 100000; // 100 km in meters

                            if (location.distanceTo(checkLocation) < distance)
                                return;

                        }

                        // Reached only when every stored point is at least 100 km away; it saves
                        // one new entry on the first point strictly beyond that and returns.
                        for (DataSnapshot dataSnapshot1 : children) {
                            UserLog userLog = dataSnapshot1.getValue(UserLog.class);

                            Log.d(TAG, "userLog = " + userLog);

                            Location checkLocation = new Location("provider");
                            checkLocation.setLatitude(userLog.getLatitude());
                            checkLocation.setLongitude(userLog.getLongitude());

                            int distance = 100000; // 100 km in meters

                            if (location.distanceTo(checkLocation) > distance) {
                                UserLog log = new UserLog(date, location.getLatitude(),
                                        location.getLongitude());
                                saveUserLogOnServer(log);

                                return;
                            }
                        }
                    }

                    // A cancelled read is ignored and nothing is logged.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void saveUserLogOnServer(UserLog userLog) {
        if (userId == null)
            return;

        // push() creates a new unique child key locally, and setValue then writes the entry under
        // it.
        String key = mDatabase.child("user_log").child(userId)
                .child(appId).push().getKey();

        mDatabase.child("user_log").child(userId)
                .child(appId).child(key).setValue(userLog);
    }

    /**
     * Closes each added detail; each close pops one back-stack entry. The pop-up and consent
     * screens are not touched here.
     */
    private void closeAllFragments() {
        if (contactPageFragment.isAdded())
            closeMarkerDetailFragment();

        if (attractionFragment != null) {
            if (attractionFragment.isAdded())
                closeAttractionDetailFragment();
        }

        if (hotelDetailFragment.isAdded())
            closeHotelDetailFragment();

        if (fourSqFragment.isAdded())
            closeFourSqrFragment();
    }

    /**
     * At most one detail item is saved, since every open method clears the other three, and only
     * while its fragment is added. The open
     * fragments are then closed before super runs, and restoreFragments reopens the saved item
     * from these keys on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentMarker != null && contactPageFragment.isAdded()) {
            outState.putSerializable("current_marker", currentMarker);
        }

        if (currentAttraction != null && attractionFragment != null && attractionFragment.isAdded()) {
            outState.putSerializable("current_attraction", currentAttraction);
        }

        if (currentHotel != null && hotelDetailFragment.isAdded()) {
            outState.putSerializable("current_hotel", currentHotel);
        }

        if (currentRestaurant != null && fourSqFragment.isAdded()) {
            outState.putSerializable("current_restaurant", currentRestaurant);
        }

        // The copy is taken before super adds its own view and fragment state, so onResume gets
        // only the detail keys back.
        detailClosedOnSave = new Bundle(outState);
        closeAllFragments();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void hideBuyFromDrawer() {
        // Swaps the drawer's premium purchase item for the item shown to users who already have
        // premium.
        navigationView.getMenu().findItem(R.id.nav_premium)
                .setVisible(false);

        navigationView.getMenu().findItem(R.id.nav_premium_have)
                .setVisible(true);
    }

    @Override
    public void closeAds() {
        // Null-checked because billing callbacks may arrive before onCreate creates
        // mainMenuHelper.
        if (mainMenuHelper != null)
            mainMenuHelper.closeAd();
    }

    @Override
    public String getAdUnitId() {
        // Also passed to ZimActivity as its ad unit id in openGuideDetail.
        return MAIN_MENU_BANNER_ID;
    }
}
