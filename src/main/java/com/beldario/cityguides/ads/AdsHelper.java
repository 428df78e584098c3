/*
 * Builds the in-house cross-promotion items, chooses the banner ad unit ID, decides whether ads
 * should appear at all, and opens store pages or links while logging each click to Flurry. The two
 * flags passed to the constructor choose between fixed unit IDs and IDs kept in preferences. Every
 * instance method that reads preferences goes through the same MyPreferencesManager, which the
 * constructor creates from the given context.
 */
package com.beldario.cityguides.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.AdmobUtil;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdsHelper {
    public static final String ADMOB_BANNER_FOR_MAP = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_MAP_BANNER_UNIT_ID";
    public static final String ADMOB_FOR_ROUTE = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_ROUTE_BANNER_UNIT_ID";
    public static final String ADMOB_FOR_GALLERY = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_GALLERY_BANNER_UNIT_ID";

    private boolean isEasyMap;
    private boolean isUserCanChangeId;
    private MyPreferencesManager myPreferencesManager;

    public AdsHelper(boolean isEasyMap, boolean isUserCanChangeId, Context context) {
        this.isEasyMap = isEasyMap;
        this.isUserCanChangeId = isUserCanChangeId;
        myPreferencesManager = new MyPreferencesManager(context);
    }

    /**
     * Always returns the two store items for the trip planner and offline maps. The third item is
     * added only when isUserCanChangeId is false, and its type is OPEN_IN_STORE_ALL_IN_ONE, so a
     * click on it goes through AllInOne and not through openAppInStore.
     */
    public ArrayList<PopUpItem> loadDefaultPopUpItemsForGuide(Context context) {
        ArrayList<PopUpItem> result = new ArrayList<>();

        result.add(new PopUpItem(context.getString(R.string.trip_planner), context.getString(R.string.trip_planner), "com.beldario.tripplanner", PopUpItem.OPEN_IN_STORE, R.drawable.trip_planner_icon, R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));

        result.add(new PopUpItem(context.getString(R.string.offline_maps), context.getString(R.string.offline_maps) + ". " + context.getString(R.string.two_thousands_cities_in_one_app), "com.beldario.appid0", PopUpItem.OPEN_IN_STORE, R.drawable.map_icon, R.drawable.maps_no_bg, Color.parseColor("#006756")));
        if (!isUserCanChangeId) {
            result.add(new PopUpItem(context.getString(R.string.city_guides), context.getString(R.string.update_to_2000_guides), "com.beldario.cityguides", PopUpItem.OPEN_IN_STORE_ALL_IN_ONE, R.drawable.guides_icon, R.drawable.guide_no_bg, Color.parseColor("#f4574b")));
        }

        return result;
    }

    /**
     * Logs the package under the key "click", then tries the market: scheme. If no app handles
     * that scheme, the ActivityNotFoundException is caught and the web store page for the same
     * package is opened. The fallback call is not wrapped, so an exception from it reaches the
     * caller.
     */
    public void openAppInStore(Context context, String packageName) {
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put("click", packageName);
        FlurryUtil.logEvent("pop up", articleParams);

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Any exception from parsing the link or starting the activity is caught and shown as a toast,
     * so a bad link never reaches the caller.
     */
    public void openLink(Context context, String link) {
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put("click", link);
        FlurryUtil.logEvent("pop up", articleParams);

        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(myIntent);
        } catch (Exception e) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns an item only for two pairings of device language and the stored
     * "start_default_language". A device in Russian or German with stored "en" gets the English
     * phrasebook. A device in Russian or English with stored "de" gets the German one. Every other
     * pairing returns null, so callers must check for it.
     */
    private PopUpItem getPhrasebook(Context context) {
        String title;
        String uri;
        String lang = myPreferencesManager.loadStringPreferences("start_default_language");

        if ((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de")) && lang.equals("en")) {
            title = context.getString(R.string.english_phrasebook);
            uri = "com.mobokids.phrasebook";
        } else if ((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("en")) && lang.equals("de")) {
            title = context.getString(R.string.german_phrasebook);
            uri = "com.mobokids.phrasebookde";
        } else {
            return null;
        }

        return new PopUpItem(title, title, uri, PopUpItem.OPEN_IN_STORE, R.drawable.phrasebook_icon, R.drawable.phrasebook_big, Color.BLUE);
    }



    /**
     * The given part is appended after a tilde to the fixed publisher prefix, so "abc" yields the
     * prefix followed by "~abc".
     */
    public static String getAdmobAppId(String secondPartOfKey) {
        return "ca-app-pub-YOUR_PUBLISHER_ID~" + secondPartOfKey;
    }


    public static AdRequest getRequest() {
        return AdmobUtil.getRequest();
    }

    public enum BANNER_AD_TYPE {
        ROUTE, GALLERY
    }

    /**
     * There are three branches. When neither easy map nor the fixed guide applies, the ad type
     * picks one of the constants, and any type other than GALLERY gets the route ID. Without easy
     * map and with isUserCanChangeId false, the ID comes from "admob_number_banner_guide". With
     * easy map, whatever the second flag, it comes from "admob_number_banner".
     */
    public boolean setAdViewId(AdView adView, BANNER_AD_TYPE bannerAdType) {
        String admob_number;
        if (!isEasyMap && isUserCanChangeId) {
            if (bannerAdType.equals(BANNER_AD_TYPE.GALLERY))
                admob_number = ADMOB_FOR_GALLERY;
            else
                admob_number = ADMOB_FOR_ROUTE;
        } else if (!isEasyMap && !isUserCanChangeId) {
            admob_number = myPreferencesManager.loadStringPreferences("admob_number_banner_guide");
        } else
            admob_number = myPreferencesManager.loadStringPreferences("admob_number_banner");

        // An empty stored ID leaves the AdView untouched, and the false result tells the caller
        // not to load it.
        if (admob_number.isEmpty())
            return false;

        adView.setAdUnitId(admob_number);
        return true;
    }

    /**
     * Ads are shown only when "offline_map_access" is not 1 and a connection is available. A
     * stored 1 gives false even when online.
     */
    public boolean isNeedShowAds(Context context) {
        int offlineMapFlag = myPreferencesManager.loadIntPreferences("offline_map_access");
        Helper helper = new Helper(context);
        boolean isInternetAvailable = helper.isInternetAvailable();

        return offlineMapFlag != 1 && isInternetAvailable;
    }


}
