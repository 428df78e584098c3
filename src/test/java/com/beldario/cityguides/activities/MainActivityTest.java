/*
 * Checks MainActivity's sections, drawer, overlays and pop-ups under Robolectric. Each test
 * reaches the main screen through MainScreen.open, then drives it with the helpers at the end.
 * section picks a strip of the centre menu by index, tap sends a real touch to one row, shown
 * finds the top fragment in the main container, and assertStarted takes the next started intent
 * from MainScreen.started. Results are checked on started intents, visible texts, preferences and
 * the Firebase database read through ContentCity.stored. setUp resets the static pop-up flag and
 * the consent status before every test.
 */
package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.beldario.cityguides.AboutActivity;
import com.beldario.cityguides.R;
import com.beldario.cityguides.billing.BillingActivity;
import com.beldario.cityguides.binder_module.RegionBindActivity;
import com.evrotro.hotels.fragments.HotelDetailFragment;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.fragments.FourSqFragment;
import com.beldario.cityguides.fragments.GDPRFragment;
import com.beldario.cityguides.fragments.SinglePopUpFragment;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.map_module.MapGalleryActivity;
import com.beldario.cityguides.map_module.OfflineMapActivity;
import com.beldario.cityguides.preferences.SettingsActivity;
import com.beldario.cityguides.weather.WeatherActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's jobs, each from the main screen as the launcher reaches it on a first run
 * (MainScreen) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Child indexes of main_center_menu, one per section in layout order; section looks the strips
     * up by them.
     */
    private static final int GUIDE = 0, ATTRACTIONS = 1, CATEGORIES = 2, MAP = 3, RESTAURANTS = 4,
            HOTELS = 5, FAVORITES = 6, WEATHER = 7;
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and outlives each activity. It is cleared so that screens built in
        // this test decide afresh whether to show the pop-up.
        MainActivity.isPopupShowed = false;
        // Consent status 1 keeps the consent screen from opening first. The consent test sets 0 to
        // see it.
        Prefs.setAnalyticsConsentStatus(1);
    }

    @Test
    public void headerShowsTheCityPicturesWithDotsAndTheToolbarFadesInOnScroll() throws Exception {
        MainActivity main = MainScreen.open();
        ViewPager pager = main.findViewById(R.id.activity_main_pager);
        LinearLayout dots = main.findViewById(R.id.activity_main_pager_dots);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        // The current page's dot carries an animation; after paging, the animation moves from dot
        // 0 to dot 1.
        assertNotNull(dots.getChildAt(0).getAnimation());
        pager.setCurrentItem(1);
        assertNull(dots.getChildAt(0).getAnimation());
        assertNotNull(dots.getChildAt(1).getAnimation());
        TextView name = main.findViewById(R.id.activity_main_pager_tv);
        Toolbar toolbar = main.findViewById(R.id.activity_main_toolbar);
        assertEquals("Saint Petersburg", name.getText().toString());
        ((NestedScrollView) main.findViewById(R.id.activity_main_scrollview)).scrollTo(0, 2000);
        assertEquals("", name.getText().toString());
        assertEquals("Saint Petersburg", toolbar.getTitle().toString());
    }

    @Test
    public void aGuideChapterOpensInTheReaderInTheChosenLanguage() throws Exception {
        // Row 1 of the guide strip opens a chapter in ZimActivity.
        tap(section(MainScreen.open(), GUIDE), 1);
        Intent intent = MainScreen.started();
        assertEquals(ZimActivity.class.getName(), intent.getComponent().getClassName());
        ZimActivity reader = Robolectric.buildActivity(ZimActivity.class, intent).setup().get();
        assertTrue(html(reader), html(reader).contains("The metro runs"));
        Menu menu = shadowOf(reader).getOptionsMenu();
        // Menu item 1 switches the language. The reader finishes and a new one is built from the
        // next started intent, whose page must be non-empty and differ from the English one.
        reader.onOptionsItemSelected(menu.getItem(1));
        assertEquals("ru", menu.getItem(1).getTitle().toString());
        assertTrue(reader.isFinishing());
        ZimActivity reloaded = Robolectric.buildActivity(ZimActivity.class, MainScreen.started()).setup().get();
        assertFalse(html(reloaded).isEmpty() || html(reloaded).equals(html(reader)));
    }

    @Test
    public void withoutAValidGuideFileTheGuideSectionHides() throws Exception {
        MainActivity main = MainScreen.open();
        assertEquals(View.VISIBLE, section(main, GUIDE).getVisibility());
        // Deleting app 7's English guide file and calling onResume again makes the screen re-check
        // the guide and hide the section.
        assertTrue(new File(app.getFilesDir(), "zim/7/en.zim").delete());
        main.onResume();
        assertEquals(View.GONE, section(main, GUIDE).getVisibility());
    }

    @Test
    public void theAttractionsStripLeadsToTheListTheGalleryAndADetail() throws Exception {
        MainActivity main = MainScreen.open();
        View strip = section(main, ATTRACTIONS);
        // The title and row 0 both open the full list; row 1 opens the gallery and row 2 a detail
        // overlay inside the main screen.
        title(strip).performClick();
        assertStarted(AttractionsActivity.class, "Attractions");
        tap(strip, 0);
        assertStarted(AttractionsActivity.class, "Attractions");
        tap(strip, 1);
        assertEquals(MapGalleryActivity.class.getName(), MainScreen.started().getComponent().getClassName());
        tap(strip, 2);
        assertTrue(shown(main) instanceof AttractionFragment);
        assertTrue(texts(main).toString(), texts(main).contains("10:30-18:00"));
    }

    @Test
    public void withoutInternetTheGalleryGivesTheNoInternetSnack() throws Exception {
        MainActivity main = MainScreen.open();
        // With no active network, the gallery is not started and a snack shows instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(section(main, ATTRACTIONS), 1);
        assertNull(MainScreen.started());
        assertTrue(texts(main).contains("No internet connection"));
    }

    @Test
    public void aCategoryOpensTheAttractionsOfThatCategory() throws Exception {
        View strip = section(MainScreen.open(), CATEGORIES);
        title(strip).performClick();
        assertStarted(AttractionsActivity.class, "Attractions by category");
        tap(strip, 2);
        Intent intent = assertStarted(AttractionsActivity.class, "Museums and palaces");
        // A category row passes the ids of its categories as catIds.
        assertTrue(intent.getStringArrayExtra("catIds").length > 0);
    }

    @Test
    public void theMapTilesOpenTheOfflineMapDirectionsAndSearch() throws Exception {
        View strip = section(MainScreen.open(), MAP);
        tap(strip, 0);
        // Each getBooleanExtra default is the opposite of the expected value, so the check proves
        // the extra was really set: tile 0 passes false, tile 1 true.
        assertFalse(assertStarted(OfflineMapActivity.class).getBooleanExtra("open_directions", true));
        tap(strip, 1);
        assertTrue(assertStarted(OfflineMapActivity.class).getBooleanExtra("open_directions", false));
        tap(strip, 2);
        assertStarted(SearchInOneActivity.class);
    }

    @Test
    public void restaurantsOpenTheirListAndAPageWithMoreInfoAndTips() throws Exception {
        MainActivity main = MainScreen.open();
        View strip = section(main, RESTAURANTS);
        tap(strip, 1);
        assertTrue(shown(main) instanceof FourSqFragment);
        // Lets the restaurants fragment finish its background work before the next tap.
        LaunchTest.runUntilQuiet(main);
        tap(strip, 0);
        assertStarted(RestActivity.class, "Restaurants");
        title(strip).performClick();
        Intent intent = assertStarted(RestActivity.class, "Restaurants");
        RestActivity list = Robolectric.buildActivity(RestActivity.class, intent).setup().get();
        android.widget.ListView rows = list.findViewById(R.id.rest_list);
        // Clicking row 1 loads that restaurant's details. LaunchTest.follow runs the looper,
        // services and downloads until things are quiet, and only then are the texts read.
        rows.getAdapter().getView(1, null, rows).performClick();
        LaunchTest.follow(list);
        List<String> page = texts(list);
        assertTrue(page.toString(), page.contains("Cafe Singer") && page.contains("Nevsky Prospekt 28")
                && page.contains("Take a window seat upstairs: the view of the Kazan Cathedral is the best."));
    }

    @Test
    public void theHotelsStripOpensTheSearchAndAHotelInsideTheMainScreen() throws Exception {
        MainActivity main = MainScreen.open();
        tap(section(main, HOTELS), 0);
        Intent intent = assertStarted(HotelActivity.class);
        assertEquals("hotels", intent.getStringExtra("table_name"));
        // The hotel search gets its table name and the path of a database file that exists.
        assertTrue(new File(intent.getStringExtra("db_name")).exists());
        tap(section(main, HOTELS), 1);
        assertTrue(shown(main) instanceof HotelDetailFragment);
        assertTrue(texts(main).contains("Hotel Astoria"));
        // Tapping the hotel's image starts no activity.
        main.findViewById(R.id.hotel_detail_image).performClick();
        assertNull(MainScreen.started());
    }

    @Test
    public void favoritesNeedASignedInUser() throws Exception {
        MainActivity main = MainScreen.open();
        // Without a user, favorites starts nothing and shows a sign-in prompt.
        tap(section(main, FAVORITES), 0);
        assertNull(MainScreen.started());
        assertTrue(texts(main).contains("Sign in to keep favorites"));

        ContentCity.signIn();
        // A fresh main screen is built after sign-in so the strip reflects the signed-in state.
        tap(section(Robolectric.buildActivity(MainActivity.class).setup().get(), FAVORITES), 0);
        assertStarted(FavoritesActivity.class, "Favorites");
    }

    @Test
    public void pullToRefreshReloadsTheFavorites() throws Exception {
        ContentCity.signIn();
        MainActivity main = MainScreen.open();
        RecyclerView favorites = section(main, FAVORITES).findViewById(R.id.menu_recycler_list);
        // One favorite shows before the refresh. The test then writes a second one under
        // user-points and expects two afterwards.
        assertEquals(1, favorites.getAdapter().getItemCount());
        com.beldario.cityguides.objects.Attraction saved = new com.beldario.cityguides.objects.Attraction();
        saved.setName("Hermitage Museum");
        // Writes an attraction under key 1 for this user and app 7 directly to the database,
        // bypassing the app.
        FirebaseDatabase.getInstance().getReference("user-points/" + FirebaseAuth.getInstance().getCurrentUser()
                .getUid() + "/7/attractions/1").setValue(saved);
        SwipeRefreshLayout refresh = main.findViewById(R.id.activity_main_swiperefresh);
        refresh.setRefreshing(true);
        // SwipeRefreshLayout calls its listener when the user lets go after pulling.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        LaunchTest.runUntilQuiet(main);
        // Once the reload finishes, the spinner is turned off.
        assertFalse(refresh.isRefreshing());
        assertEquals(2, favorites.getAdapter().getItemCount());
    }

    @Test
    public void theWeatherOpensInCelsiusOrFahrenheit() throws Exception {
        title(section(MainScreen.open(), WEATHER)).performClick();
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class,
                assertStarted(WeatherActivity.class)).setup().get();
        LaunchTest.runUntilQuiet(weather);
        String celsius = texts(weather).toString();
        ((CompoundButton) weather.findViewById(R.id.weather_fahrenheit)).setChecked(true);
        assertTrue(new MyPreferencesManager(app).loadBooleanPreferences("is_f"));
        assertFalse(celsius, celsius.equals(texts(weather).toString()));
    }

    @Test
    public void theDrawerEntriesLeadToTheirScreens() throws Exception {
        MainActivity main = MainScreen.open();
        Menu menu = main.navigationView.getMenu();
        // Each selection is followed by assertStarted or started, which takes that item's intent
        // off the queue, so the next check sees its own intent.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_about));
        assertStarted(AboutActivity.class);
        main.onNavigationItemSelected(menu.findItem(R.id.nav_change_city));
        assertStarted(RegionBindActivity.class);
        main.onNavigationItemSelected(menu.findItem(R.id.nav_settings));
        assertStarted(SettingsActivity.class);
        main.onNavigationItemSelected(menu.findItem(R.id.nav_premium));
        assertEquals("drawer", assertStarted(BillingActivity.class).getStringExtra("from"));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_offline_maps));
        assertEquals("market://details?id=com.beldario.appid0", MainScreen.started().getDataString());
        main.onNavigationItemSelected(menu.findItem(R.id.nav_trip_planner));
        assertEquals("market://details?id=com.beldario.tripplanner", MainScreen.started().getDataString());
        main.onNavigationItemSelected(menu.findItem(R.id.nav_city_guides));
        assertTrue(MainScreen.started().getDataString().startsWith("market://details?id="));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_support));
        Intent mail = MainScreen.started();
        assertEquals("info@guide-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        MenuItem tallinn = menu.findItem(R.id.closest_city_1);
        assertEquals("Tallinn", tallinn.getTitle().toString());
        main.onNavigationItemSelected(tallinn);
        assertNotNull(MainScreen.started());
        // Choosing the nearest city in the drawer stores its app id, 8, as the current one.
        assertEquals("8", new Settings().getAppId(main));
    }

    @Test
    public void theSettingsKeepTheLanguageAndConsentsAndOpenTheNotificationSettings() throws Exception {
        MainActivity main = MainScreen.open();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                assertStarted(SettingsActivity.class)).setup().get();
        ((android.widget.Spinner) settings.findViewById(R.id.settings_language)).setSelection(2);
        ((CompoundButton) settings.findViewById(R.id.settings_analytics)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.settings_tailor_ads)).setChecked(true);
        // idle lets the preference and consent writes land before they are read.
        idle();
        assertEquals("ru", new MyPreferencesManager(app).loadStringPreferences("user_lang_pref"));
        assertTrue(Prefs.isCanSendAnalytics() && Prefs.isTailorAds());
        settings.findViewById(R.id.settings_notifications).performClick();
        Intent intent = assertStarted(com.beldario.cityguides.invitation.NotificationSettingsActivity.class);
        Activity notifications = Robolectric.buildActivity(com.beldario.cityguides.invitation
                .NotificationSettingsActivity.class, intent).setup().get();
        notifications.findViewById(R.id.invitation_next_button).performClick();
        assertTrue(notifications.isFinishing());
        assertTrue(new MyPreferencesManager(app).loadBooleanPreferences("is_invitation_set"));
    }

    @Test
    public void signingOutRestartsAtTheSplash() throws Exception {
        ContentCity.signIn();
        MainActivity main = MainScreen.open();
        // Sign-out clears the Firebase user, starts the splash and finishes the main screen.
        main.onMenuItemClick(fakeItem(R.id.nav_more_sign_out));
        assertStarted(SplashActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theStoreAnswersUnpaidSoThePurchaseEntryStays() throws Exception {
        Menu menu = MainScreen.open().navigationView.getMenu();
        assertTrue(menu.findItem(R.id.nav_premium).isVisible());
        assertFalse(menu.findItem(R.id.nav_premium_have).isVisible());
        assertFalse(Prefs.isUserPremium());
    }

    @Test
    public void aPurchaseSwapsThePremiumEntryAndRemovesTheAds() throws Exception {
        // Marks the map SKU as bought in the billing client before the main screen asks the store.
        BillingClient.setPurchasedForTest(app, Settings.MAP_SKU);
        MainActivity main = MainScreen.open();
        Menu menu = main.navigationView.getMenu();
        assertFalse(menu.findItem(R.id.nav_premium).isVisible());
        assertTrue(menu.findItem(R.id.nav_premium_have).isVisible());
        assertTrue(Prefs.isUserPremium());
        // Once the user is premium, no visible text reads "Ad".
        assertFalse(texts(main).contains("Ad"));
        MainActivity.isPopupShowed = false;
        // With the flag reset, a new main screen still shows no overlay, so a premium user sees
        // neither consent nor the pop-up.
        assertNull(shown(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void theConsentScreenOpensFirstAndStoresTheAnswer() throws Exception {
        Prefs.setAnalyticsConsentStatus(0);
        MainActivity main = MainScreen.open();
        assertTrue(shown(main) instanceof GDPRFragment);
        // Back pops the consent screen and keeps the main screen
        main.onBackPressed();
        assertNull(shown(main));
        assertFalse(main.isFinishing());
        MainActivity.isPopupShowed = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The status is still unanswered, so a new main screen shows consent again.
        Fragment consent = shown(main);
        assertTrue(consent instanceof GDPRFragment);
        consent.getView().findViewById(R.id.gdpr_agree).performClick();
        idle();
        assertTrue(Prefs.isCanSendAnalytics());
        assertEquals(1, Prefs.getAnalyticsConsentStatus());
        assertFalse(consent.isAdded());
        MainActivity.isPopupShowed = false;
        // Once consent is stored, the next main screen opens the promo pop-up instead.
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof SinglePopUpFragment);
    }

    @Test
    public void thePromoPopUpOpensOnceAndItsOptOutIsKept() throws Exception {
        MainActivity main = MainScreen.open();
        Fragment popUp = shown(main);
        assertTrue(popUp instanceof SinglePopUpFragment);
        ((CompoundButton) popUp.getView().findViewById(R.id.new_popup_chk)).setChecked(true);
        popUp.getView().findViewById(R.id.new_popup_button).performClick();
        idle();
        assertFalse(popUp.isAdded());
        assertNotNull(MainScreen.started());
        assertTrue(new MyPreferencesManager(app).loadBooleanPreferences(MainActivity.IS_POPUP_DONT_SHOW));
        MainActivity.isPopupShowed = false;
        // Even with the static flag cleared, the stored opt-out keeps the pop-up away.
        assertNull(shown(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void backAndHomeCloseTheOverlaysOnePerPress() throws Exception {
        MainActivity main = MainScreen.open();
        // The first back closes the pop-up that opens with the main screen, so the taps start from
        // no overlay.
        main.onBackPressed();
        tap(section(main, ATTRACTIONS), 2);
        tap(section(main, RESTAURANTS), 1);
        LaunchTest.runUntilQuiet(main);
        assertTrue(shown(main) instanceof FourSqFragment);
        // Overlays stack: back removes the restaurants overlay and leaves the attraction under it,
        // and home then removes that one.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof AttractionFragment);
        main.onOptionsItemSelected(fakeItem(android.R.id.home));
        idle();
        assertNull(shown(main));
        // With no overlay, home opens the drawer instead (not handled: false).
        assertFalse(main.onOptionsItemSelected(fakeItem(android.R.id.home)));
        // With no overlay left, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aClosedDetailStaysClosedOnRotationAndAnOpenOneComesBackAfterHome() throws Exception {
        MainScreen.open();
        // MainScreen.open runs first to reach the main screen once. The controller builds another
        // main screen that can be recreated and driven through its lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(section(controller.get(), ATTRACTIONS), 2);
        assertTrue(shown(controller.get()) instanceof AttractionFragment);
        controller.get().onBackPressed();
        assertNull(shown(controller.get()));
        // Recreating after back must not bring back the closed detail.
        controller.recreate();
        assertNull(shown(controller.get()));
        // Home and return, the activity kept: the open detail shows again.
        tap(section(controller.get(), ATTRACTIONS), 2);
        // The lifecycle steps of going home and returning, with state saved but the activity kept.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        assertTrue(shown(controller.get()) instanceof AttractionFragment);
    }

    @Test
    public void supportWithoutAMailAppSaysSoInsteadOfCrashing() throws Exception {
        MainActivity main = MainScreen.open();
        // checkActivities makes startActivity fail when no activity resolves the intent, as when
        // no mail app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_support));
        assertNull(MainScreen.started());
        assertEquals("Sorry, you haven't an email app!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void picturesDownloadOnWifiOnly() throws Exception {
        MainScreen.open();
        // The per-city flag for app 7 stays false until pictures load over Wi-Fi.
        assertFalse(new MyPreferencesManager(app).loadBooleanPreferences("all_pics_loaded_pref_7"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a connected Wi-Fi network, a new main screen downloads all pictures and sets the
        // flag.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        LaunchTest.runUntilQuiet(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(new MyPreferencesManager(app).loadBooleanPreferences("all_pics_loaded_pref_7"));
    }

    @Test
    public void theUsersLocationIsLoggedOncePerHundredKilometres() throws Exception {
        ContentCity.signIn();
        ContentCity.placeUserAt(59.94, 30.31);
        MainScreen.open();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The first open logs one entry, and reopening at the same place adds none. Moving to
        // 59.44, 24.75 is 0.5° of latitude (about 55 km) and 5.56° of longitude (about 310 km at
        // this latitude) away, well over 100 km, so it adds a second entry.
        assertEquals(1, count("user_log/" + uid + "/7"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, count("user_log/" + uid + "/7"));
        ContentCity.placeUserAt(59.44, 24.75);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, count("user_log/" + uid + "/7"));
    }

    @Test
    public void theRatePromptShowsOnEverySeventeenthScreen() throws Exception {
        MainScreen.open();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        // The counter starts at 15. The next main screen shows no prompt and the one after shows
        // it, matching the seventeenth screen.
        prefs.saveIntPreferences("sub_activity_counter", 15);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button stores is_need_ask_rate_app as 1 and opens the store page.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));
        assertTrue(MainScreen.started().getDataString().startsWith("market://details?id="));
    }

    @Test
    public void theSaleScreenBuysFromTheStoreAndWritesThePremiumOfItsUser() throws Exception {
        ContentCity.signIn();
        MainActivity main = MainScreen.open();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_premium));
        Intent buy = MainScreen.started();
        String path = "premium_users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + Settings.MAP_SKU_SALE;
        Activity sale = Robolectric.buildActivity(BillingActivity.class, buy).setup().get();
        // The sale button with nothing bought leaves the user non-premium and writes nothing under
        // premium_users.
        sale.findViewById(R.id.sale_button).performClick();
        idle();
        assertFalse(Prefs.isUserPremium());
        assertNull(ContentCity.stored(path));
        // Once the sale SKU is marked bought, a new billing screen built from the same intent
        // writes true for this user.
        BillingClient.setPurchasedForTest(app, Settings.MAP_SKU_SALE);
        Robolectric.buildActivity(BillingActivity.class, buy).setup();
        idle();
        assertEquals(Boolean.TRUE, ContentCity.stored(path));
    }

    private static int count(String path) throws Exception {
        idle();
        Object node = ContentCity.stored(path);
        // A missing node counts as 0; otherwise each child under the path is one entry.
        return node instanceof java.util.Map ? ((java.util.Map<?, ?>) node).size() : 0;
    }

    private static void idle() {
        // Runs what is due within the next 100 ms of looper time, so posted and briefly delayed
        // tasks finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View section(MainActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.main_center_menu)).getChildAt(index);
    }

    private static View title(View section) {
        return section.findViewById(R.id.menu_recycler_title);
    }

    /** A finger tap on one row of a section's strip. */
    private static void tap(View section, int position) {
        RecyclerView list = section.findViewById(R.id.menu_recycler_list);
        // findViewByPosition returns only a laid-out row, so the position must be on screen.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // The looper runs a second before the touch, so pending layout and animations end first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP 20 ms apart at the same point make a tap, not a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The overlay on top of the main screen's container, or null. */
    private static Fragment shown(MainActivity main) {
        idle();
        Fragment top = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last added fragment found in the main container wins, which is the top overlay.
            if (f != null && f.isAdded() && f.getId() == R.id.activity_main_container) top = f;
        }
        return top;
    }

    private static Intent assertStarted(Class<?> type) {
        return assertStarted(type, null);
    }

    private static Intent assertStarted(Class<?> type, String title) {
        Intent intent = MainScreen.started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A null title skips the title check.
        if (title != null) assertEquals(title, intent.getStringExtra("title"));
        return intent;
    }

    private static List<String> texts(Activity activity) {
        idle();
        return LaunchTest.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    private static String html(ZimActivity reader) {
        ViewGroup content = reader.findViewById(android.R.id.content);
        // The reader's WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // String.valueOf turns a null data field into "null", so the callers' contains and isEmpty
        // calls don't throw.
        return String.valueOf(shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    private static MenuItem fakeItem(int id) {
        return new org.robolectric.fakes.RoboMenuItem(id);
    }
}
