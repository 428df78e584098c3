/*
 * Builds the drawer-and-toolbar screen that guide activities extend. onCreate inflates the drawer
 * layout, places a transparent toolbar below a hidden status-bar-colored strip, fills the drawer
 * menu and shows the signed-in user's header. Drawer taps go through onNavigationItemSelected,
 * which logs an event and opens a screen, a store page, email or another city. The header's
 * overflow popup routes to onMenuItemClick for sign-out. Nearby cities are read from a JSON
 * preference by confDrawerMenu and kept in otherCities, keyed by menu item id, so the selection
 * handler can look them up later. Subclasses drive toolbar opacity and the status-bar strip
 * through changeToolbarAlpha, setToolbarTitle and setStatusBarBgVisibility.
 */
package com.beldario.cityguides.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.cityguides.AboutActivity;
import com.beldario.cityguides.R;
import com.beldario.cityguides.billing.BillingActivity;
import com.beldario.cityguides.binder_module.BindHelper;
import com.beldario.cityguides.binder_module.RegionBindActivity;
import com.beldario.cityguides.helper.AllInOne;
import com.beldario.cityguides.helper.CircleTransform;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.preferences.SettingsActivity;
import com.mobotex.zim.util.DimenUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Iterator;

public class MainDesignActivity extends SubActivity implements PopupMenu.OnMenuItemClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Pairs the id and display name of one nearby city, so a drawer tap can pass both to
     * BindHelper.startApp.
     */
    private class OtherCity {
        private String id = "";
        private String name = "";

        public OtherCity(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public DrawerLayout mDrawer = null;
    protected Toolbar toolbar = null;
    protected CoordinatorLayout coordinatorLayout = null;
    protected ActionBarDrawerToggle mDrawerToggle = null;
    protected NavigationView navigationView = null;
    private NestedScrollView nsv = null;
    protected String appId = "";
    private View statusBarBg = null;
    /**
     * Maps a closest_city_N menu item id to the city shown in that item; filled only by
     * confDrawerMenu and read by onNavigationItemSelected.
     */
    private HashMap<Integer, OtherCity> otherCities = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_n_activity);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        nsv = (NestedScrollView) findViewById(R.id.activity_main_scrollview);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_main_coordinator);

        // On KitKat and later the toolbar is pushed down by the status bar height. A view of that
        // same height, painted with the inherited titleColor, is added to the coordinator to fill
        // the gap. It starts hidden, so the area above the transparent toolbar stays clear until a
        // subclass reveals it. If the height lookup yields 0, the margin and the strip are both 0
        // pixels tall.
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CoordinatorLayout.LayoutParams barParams = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
                int statusBarHeight = getStatusBarHeight();
                statusBarBg = new View(this);
                barParams.setMargins(0, statusBarHeight, 0, 0);
                statusBarBg.setBackgroundColor(titleColor);
                CoordinatorLayout.LayoutParams statusBarBgParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                if (coordinatorLayout != null) {
                    coordinatorLayout.addView(statusBarBg, statusBarBgParams);
                    setStatusBarBgVisibility(View.GONE);
                }
            }
        }

        // Fills the drawer menu and otherCities before the selection listener is attached, so
        // items tapped later find their city in the map.
        confDrawerMenu(navigationView);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // The toolbar becomes the support action bar first; setDefIconToBar and setBarParams both
        // read getSupportActionBar and would do nothing without this.
        setSupportActionBar(toolbar);
        setDefIconToBar();
        setHomeButtonToActionBar();
        setBarParams();
        // Starts with a fully transparent toolbar (alpha 0); subclasses raise it as the content
        // scrolls.
        changeToolbarAlpha(0);
        appId = new Settings().getAppId(this);

        populateProfile();

    }

    public void scrollTo(int y) {
        nsv.scrollTo(0, DimenUtil.roundedDpToPx(y));
    }

    protected void setStatusBarBgVisibility(int visibility) {
        if (statusBarBg != null) {
            statusBarBg.setVisibility(visibility);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the resource
     * id comes back as 0 (not found), and onCreate then uses that 0 as the toolbar margin.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Rebuilds titleColor with a new alpha and keeps its red, green and blue. The value is the
     * 0–255 alpha channel, so 0 gives a clear toolbar and 0xff an opaque one. Jelly Bean and later
     * use setBackground; older versions use setBackgroundDrawable.
     */
    public void changeToolbarAlpha(int value) {
        int r = Color.red(titleColor);
        int g = Color.green(titleColor);
        int b = Color.blue(titleColor);
        int currentAlphaColor = Color.argb(value, r, g, b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new ColorDrawable(currentAlphaColor));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(currentAlphaColor));
        }
    }

    /**
     * Links the drawer to the action bar's home button. The toggle listens to the drawer, so its
     * indicator tracks the open and closed state, and syncState aligns the indicator with the
     * drawer's current state. The two string resources serve as the open and close accessibility
     * descriptions.
     */
    private void setHomeButtonToActionBar() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.our_other_apps, R.string.our_other_apps) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Replaces the up arrow with the white menu icon, but only when the action bar's title is
     * non-null.
     */
    public void setDefIconToBar() {
        Log.d("Test", "setDefIconToBar");
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24px);
            }
        }
    }

    @Override
    public void setTag() {

    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Shows the home indicator, colors the bar with titleColor, clears the title text and removes
     * the bar's shadow by setting its elevation to 0.
     */
    @Override
    public void setBarParams() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColor));
            actionBar.setTitle("");
            actionBar.setElevation(0);
        }
    }

    /**
     * Opens the header's overflow menu (R.menu.nav_more) anchored to the tapped view; the chosen
     * item goes to onMenuItemClick.
     */
    private void showPopUp(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.nav_more, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Fills the drawer header from the current Firebase user; with no signed-in user the header is
     * hidden and nothing else is set.
     */
    private void populateProfile() {
        View headerView = navigationView.getHeaderView(0);
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Log.d(TAG, "user = " + user);

        // No signed-in user: hide the header
        if (user == null) {
            headerView.setVisibility(View.GONE);
            return;
        }

        // Set background color
        FrameLayout fl = (FrameLayout) headerView.findViewById(R.id.nav_view_header_fl);
        fl.setBackgroundColor(titleColor);

        ImageView iv = (ImageView) headerView.findViewById(R.id.nav_view_header_iv);
        TextView tv_email = (TextView) headerView.findViewById(R.id.nav_view_header_email);
        TextView tv_name = (TextView) headerView.findViewById(R.id.nav_view_header_name);
        final ImageView navMore = (ImageView) headerView.findViewById(R.id.nav_view_header_more);

        // Obtain the display name, email address and photo Url from the authenticated user.
        String name = user.getDisplayName();
        String email = user.getEmail();
        Uri photoUrl = user.getPhotoUrl();

        // Picasso loads the photo asynchronously and crops it with CircleTransform; without a
        // photo URL the image view keeps its layout default.
        if (photoUrl != null) {
            Picasso.with(this)
                    .load(photoUrl)
                    .transform(new CircleTransform())
                    .into(iv);
        }

        navMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp(navMore);
            }
        });

        // Empty or null values fall back to fixed placeholder text.
        tv_email.setText(TextUtils.isEmpty(email) ? "No email" : email);
        tv_name.setText(TextUtils.isEmpty(name) ? "No display name" : name);

        // Builds a readable provider list: known provider ids get labels, others are kept as-is,
        // and entries are separated by commas. For example, ["google.com", "password"] gives
        // "Providers used: Google, Password"; a null or empty list gives "Providers used: none".
        StringBuilder providerInfo = new StringBuilder();
        providerInfo.append("Providers used: ");
        if (user.getProviders() != null && !user.getProviders().isEmpty()) {
            Iterator<String> providerIter = user.getProviders().iterator();
            while (providerIter.hasNext()) {
                String provider = providerIter.next();
                if ("google.com".equals(provider)) {
                    providerInfo.append("Google");
                } else if ("facebook.com".equals(provider)) {
                    providerInfo.append("Facebook");
                } else if ("password".equals(provider)) {
                    providerInfo.append("Password");
                } else {
                    providerInfo.append(provider);
                }
                if (providerIter.hasNext()) {
                    providerInfo.append(", ");
                }
            }
        } else {
            providerInfo.append("none");
        }
    }

    /**
     * Only the sign-out item acts: it signs out of Firebase, restarts at SplashActivity and
     * finishes this activity so that back does not return here. Every item is reported as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.nav_more_sign_out) {
            signOut();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
        return true;
    }

    /**
     * Appends spaces and " Ads " to the "our apps" title. It then colors the last 5 characters,
     * which are exactly " Ads " (space, A, d, s, space), white on gray.
     */
    private void addAdsToOurApps() {
        MenuItem our_apps_menu = navigationView.getMenu().findItem(R.id.our_apps);
        SpannableString spanString = new SpannableString(our_apps_menu.getTitle() + "          Ads ");
        spanString.setSpan(new BackgroundColorSpan(Color.GRAY), spanString.length() - 5, spanString.length(), 256);
        spanString.setSpan(new ForegroundColorSpan(Color.WHITE), spanString.length() - 5, spanString.length(), 256);
        our_apps_menu.setTitle(spanString);
    }

    /**
     * Shows the change-city item and tags the apps item. It then reads the "other_cities_guide"
     * preference, expected to be a JSON array of objects with "id" and "name".
     */
    private void confDrawerMenu(NavigationView navigationView) {
        myPreferencesManager.loadStringPreferences("start_default_language");

        navigationView.getMenu().findItem(R.id.nav_change_city).setVisible(true);

        addAdsToOurApps();

        try {
            String otherCitiesJson = myPreferencesManager.loadStringPreferences("other_cities_guide");
            // An empty string leaves the nearby-cities section as the menu layout defines it, and
            // so does a JSON value that is not an array.
            if (!otherCitiesJson.isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(otherCitiesJson);

                if (element != null) {
                    if (element.isJsonArray()) {
                        JsonArray array = element.getAsJsonArray();

                        navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(true);

                        // At most eight entries are used because the menu has eight slots,
                        // closest_city_1 to closest_city_8. With 3 entries, only slots 1–3 are
                        // titled, shown and mapped.
                        int size = array.size();
                        if (size > 8) {
                            size = 8;
                        }


                        for (int i = 0; i < size; i++) {
                            String id = "";
                            String cityName = "";

                            JsonElement elementJO = array.get(i);
                            JsonObject jo = elementJO.getAsJsonObject();

                            // A missing "id" or "name" key makes get return null, so the chained
                            // call throws and control reaches the catch below.
                            id = jo.get("id").getAsString();
                            cityName = jo.get("name").getAsString();

                            // Position i maps to slot i+1: the slot's title is set to the city
                            // name, the item is made visible, and the city is stored under that
                            // item id for onNavigationItemSelected.
                            switch (i) {
                                case 0:
                                    navigationView.getMenu().findItem(R.id.closest_city_1).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_1, new OtherCity(id, cityName));
                                    break;
                                case 1:
                                    navigationView.getMenu().findItem(R.id.closest_city_2).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_2, new OtherCity(id, cityName));
                                    break;
                                case 2:
                                    navigationView.getMenu().findItem(R.id.closest_city_3).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_3, new OtherCity(id, cityName));
                                    break;
                                case 3:
                                    navigationView.getMenu().findItem(R.id.closest_city_4).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_4, new OtherCity(id, cityName));
                                    break;
                                case 4:
                                    navigationView.getMenu().findItem(R.id.closest_city_5).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_5, new OtherCity(id, cityName));
                                    break;
                                case 5:
                                    navigationView.getMenu().findItem(R.id.closest_city_6).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_6, new OtherCity(id, cityName));
                                    break;
                                case 6:
                                    navigationView.getMenu().findItem(R.id.closest_city_7).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_7, new OtherCity(id, cityName));
                                    break;
                                case 7:
                                    navigationView.getMenu().findItem(R.id.closest_city_8).setTitle(cityName).setVisible(true);
                                    otherCities.put(R.id.closest_city_8, new OtherCity(id, cityName));
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Any parse or lookup failure ends up here and hides the nearby-cities group; slots
            // filled before the failure keep their titles and their map entries.
            navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(false);
        }
    }

    private static void openInAppStoreFromDrawer(View view) {
        AllInOne.openInAppStore("drawer");
    }

    private void confFreeUpdate() {

    }

    /**
     * Swaps the buy item in the drawer for the already-premium item.
     */
    public void hideBuyFromDrawer() {
        navigationView.getMenu().findItem(R.id.nav_premium).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_premium_have).setVisible(true);
    }

    /**
     * Each branch except the city slots logs an event through sendEvent and then opens its target;
     * the city slots log inside openOtherCities. The drawer is closed afterward for every item,
     * and the tap is always reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Log.d(TAG, "id = " + id);

        if (id == R.id.nav_about) {
            sendEvent("drawer", "about");
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_change_city) {
            sendEvent("drawer", "change_city");
            startActivity(new Intent(this, RegionBindActivity.class));
        } else if (id == R.id.nav_offline_maps) {
            sendEvent("drawer", "offline maps");
            openAppInStore("com.beldario.appid0");
        } else if (id == R.id.nav_city_guides) {
            sendEvent("drawer", "city guides");
            AllInOne.openInAppStore("drawer");
        } else if (id == R.id.nav_support) {
            sendEvent("drawer", "support");
            openEmailClient();
        } else if (id == R.id.nav_premium) {
            sendEvent("drawer", "premium");
            Intent buyIntent = new Intent(this, BillingActivity.class);
            buyIntent.putExtra("from", "drawer");
            startActivity(buyIntent);
        } else if (id == R.id.nav_trip_planner) {
            sendEvent("drawer", "trip planner");
            openAppInStore("com.beldario.tripplanner");
        } else if (id == R.id.nav_settings) {
            sendEvent("drawer", "settings");
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.closest_city_1) {
            openOtherCities(otherCities.get(R.id.closest_city_1));
        } else if (id == R.id.closest_city_2) {
            openOtherCities(otherCities.get(R.id.closest_city_2));
        } else if (id == R.id.closest_city_3) {
            openOtherCities(otherCities.get(R.id.closest_city_3));
        } else if (id == R.id.closest_city_4) {
            openOtherCities(otherCities.get(R.id.closest_city_4));
        } else if (id == R.id.closest_city_5) {
            openOtherCities(otherCities.get(R.id.closest_city_5));
        } else if (id == R.id.closest_city_6) {
            openOtherCities(otherCities.get(R.id.closest_city_6));
        } else if (id == R.id.closest_city_7) {
            openOtherCities(otherCities.get(R.id.closest_city_7));
        } else if (id == R.id.closest_city_8) {
            openOtherCities(otherCities.get(R.id.closest_city_8));
        }

        mDrawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Hands the city's id and name to BindHelper with the Drawer bind type, passing this activity
     * as both context arguments along with the shared preferences manager.
     */
    private void openOtherCities(OtherCity otherCity) {
        sendEvent("drawer", "other_city");
        BindHelper bindHelper = new BindHelper();
        bindHelper.startApp(this, this, myPreferencesManager, otherCity.getId(), otherCity.getName(), BindHelper.BindType.Drawer);
    }

    /**
     * Tries the store app's market URI first. If no activity handles it, the
     * ActivityNotFoundException triggers a fallback to the store's web page in whatever app
     * handles http links.
     */
    private void openAppInStore(String app) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
        }
    }

    private void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

}
