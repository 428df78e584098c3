/*
 * Places AdMob ads into view containers and list rows, and fills a home-made promo view from the
 * items AdsHelper supplies. addNativeAd picks an ad unit ID from the two flags and the ad type,
 * then passes it to addExternalAd, which attaches the ad view only after a successful load.
 * getExternalAdForList instead builds a whole list row with the ad already inside it and a spinner
 * on top. The constructor loads the promo items once, and refreshIntAdView reshuffles that same
 * list on every call.
 */
package com.beldario.cityguides.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.AdmobUtil;
import com.beldario.cityguides.helper.AllInOne;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NativeAdsHelper {
    private final String NATIVE_AD_POP_UP = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_NATIVE_POP_UP_UNIT_ID";
    private final String NATIVE_AD_DETAIL_PAGE = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_NATIVE_DETAIL_PAGE_UNIT_ID";
    private static final String NATIVE_AD_MAIN = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_NATIVE_MAIN_UNIT_ID";
    private static final String NATIVE_AD_LIST = "ca-app-pub-YOUR_PUBLISHER_ID/YOUR_NATIVE_LIST_UNIT_ID";
    private final String NATIVE_AD_FLURRY_EASY_MAP = "Native";
    static final String TAG = "NativeAdsHelper";

    public enum NATIVE_AD_TYPE {
        MAIN_MENU, DETAIL_PAGE, POP_UP, EASY_MAP, SETTINGS, MAP
    }

    public enum AD_TYPES {
        SIMPLE_LIST, ATTRACTIONS, HOTEL_LIST
    }

    boolean isEasyMap;
    boolean isUserCanChangeId;

    private MyPreferencesManager myPreferencesManager;
    private AdsHelper adsHelper;
    /**
     * Filled once in the constructor. refreshIntAdView shuffles it in place, so its order carries
     * over between calls.
     */
    private ArrayList<PopUpItem> popUpItems;
    /**
     * When set, this view is removed from the container before a loaded ad is added.
     */
    private View internalView = null;
    private Context context;

    public NativeAdsHelper(Context context, boolean isEasyMap, boolean isUserCanChangeId) {
        this.context = context;
        this.isEasyMap = isEasyMap;
        this.isUserCanChangeId = isUserCanChangeId;
        myPreferencesManager = new MyPreferencesManager(context);
        adsHelper = new AdsHelper(isEasyMap, isUserCanChangeId, context);
        popUpItems = adsHelper.loadDefaultPopUpItemsForGuide(context);

    }

    /**
     * Key selection follows the same three-way split as AdsHelper.setAdViewId. With easy map,
     * though, the key comes from "admob_number_native_offline". Only the first branch tolerates a
     * null type. The other branches call type.equals and so need a non-null type.
     */
    public void addNativeAd(final ViewGroup viewGroup, final NATIVE_AD_TYPE type) {
        String adKey = "";
        int adWidth = 0, adHeight = 0;

        if (!isEasyMap && isUserCanChangeId) {
            // A null type, or any type other than MAIN_MENU and POP_UP, gets the detail-page key.
            if (type != null && type.equals(NativeAdsHelper.NATIVE_AD_TYPE.MAIN_MENU))
                adKey = NATIVE_AD_MAIN;
            else if (type != null && type.equals(NATIVE_AD_TYPE.POP_UP)) {
                adKey = NATIVE_AD_POP_UP;
            } else
                adKey = NATIVE_AD_DETAIL_PAGE;
            adWidth = (int) context.getResources().getDimension(R.dimen.native_width);
            adHeight = (int) context.getResources().getDimension(R.dimen.native_height);
        } else if (!isEasyMap && !isUserCanChangeId) {
            adKey = myPreferencesManager.loadStringPreferences("admob_number_banner_guide");
            adWidth = (int) context.getResources().getDimension(R.dimen.native_width);
            // MAP uses the smaller height. Every other type uses the normal one.
            if (type.equals(NATIVE_AD_TYPE.MAP))
                adHeight = (int) context.getResources().getDimension(R.dimen.native_height_small);
            else
                adHeight = (int) context.getResources().getDimension(R.dimen.native_height);
        } else if (isEasyMap) {
            adKey = myPreferencesManager.loadStringPreferences("admob_number_native_offline");


            // With easy map, MAIN_MENU and MAP match none of these checks and leave the width and
            // height at zero.
            if (type.equals(NATIVE_AD_TYPE.EASY_MAP)) {
                adWidth = (int) context.getResources().getDimension(R.dimen.native_width);
                adHeight = (int) context.getResources().getDimension(R.dimen.native_height_small);
            } else if (type.equals(NATIVE_AD_TYPE.POP_UP)) {
                adWidth = (int) context.getResources().getDimension(R.dimen.native_width);
                adHeight = (int) context.getResources().getDimension(R.dimen.native_height);
            } else if (type.equals(NATIVE_AD_TYPE.DETAIL_PAGE) || type.equals(NATIVE_AD_TYPE.SETTINGS)) {
                adWidth = (int) context.getResources().getDimension(R.dimen.native_width);
                adHeight = (int) context.getResources().getDimension(R.dimen.native_height);
            }
        }
        Log.d("Test", "addNativeAd");
        addExternalAd(viewGroup, adKey, adWidth, adHeight, type);

    }

    /**
     * Creates a new medium-rectangle AdView on each call and starts loading it straight away. Easy
     * map uses getRequest and the other modes use getRequestWithKeywords. The view enters the
     * container only inside onAdLoaded. A failed load leaves the container unchanged.
     */
    private void addExternalAd(final ViewGroup viewGroup, String adKey, final int adWidth, final int adHeight, final NATIVE_AD_TYPE type) {
        final AdView adView = new AdView(context);

        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adKey);
        if (isEasyMap)
            adView.loadAd(getRequest());
        else
            adView.loadAd(getRequestWithKeywords());

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (type.equals(NATIVE_AD_TYPE.EASY_MAP)) {
                    // For EASY_MAP the view is attached 5000 ms after the load finishes, using a
                    // Handler on the thread that received the callback.
                    new Handler().postDelayed(() -> {
                        if (internalView != null)
                            viewGroup.removeView(internalView);
                        // Removing the view first stops addView from throwing when the same AdView
                        // already has this parent.
                        viewGroup.removeView(adView);
                        viewGroup.addView(adView);

                    }, 5000);
                } else {
                    if (internalView != null)
                        viewGroup.removeView(internalView);
                    viewGroup.removeView(adView);
                    viewGroup.addView(adView);
                }

            }


            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });

    }


    /**
     * ATTRACTIONS inflates ads_atractions, while SIMPLE_LIST and HOTEL_LIST share ads_native_list.
     * Both layouts must contain ads_native_list_container and ads_native_pb. Unlike addExternalAd,
     * the AdView is added at once as a smart banner, and the spinner hides whether the load
     * succeeds or fails.
     */
    public View getExternalAdForList(LayoutInflater inflater, ViewGroup container, AD_TYPES type, String adKey) {
        final View convertView;
        if (type.equals(AD_TYPES.ATTRACTIONS))
            convertView = inflater.inflate(R.layout.ads_atractions, container, false);
        else
            convertView = inflater.inflate(R.layout.ads_native_list, container, false);

        FrameLayout adsContainer = (FrameLayout) convertView.findViewById(R.id.ads_native_list_container);
        AdView adView = new AdView(context);
        adView.setTag(AD_VIEW_TAG);
        int adWidth = (int) context.getResources().getDimension(R.dimen.native_width);
        int adHeight = (int) context.getResources().getDimension(R.dimen.native_height_small);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adKey);
        adsContainer.addView(adView);

        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.ads_native_pb);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });

        // Keeps the spinner drawn above the AdView that was just added to the row.
        progressBar.bringToFront();
        adView.loadAd(getRequest());
        return convertView;
    }

    private static final String AD_VIEW_TAG = "myAd";

    /**
     * Shuffling before taking index 0 picks a random item on each call. An empty list leaves the
     * view as it is. The icon loads only for a non-zero resource, and the button text changes only
     * for SHOW_GAMES.
     */
    public void refreshIntAdView(View view) {
        Collections.shuffle(popUpItems);
        if (popUpItems.size() > 0) {

            final PopUpItem popUpItem = popUpItems.get(0);

            ImageView imageView = (ImageView) view.findViewById(R.id.ads_my_native_icon);
            if (popUpItem.icon != 0)
                Picasso.with(context).load(popUpItem.icon).into(imageView);

            ((TextView) view.findViewById(R.id.ads_my_native_title)).setText(popUpItem.title);
            ((TextView) view.findViewById(R.id.ads_my_native_subtitle)).setText(popUpItem.subtitle);
            Button button = (Button) view.findViewById(R.id.ads_my_native_button);
            if (popUpItem.type == PopUpItem.SHOW_GAMES)
                button.setText(context.getString(R.string.show));


            // Setting a new listener replaces any earlier one, so reusing the view causes no
            // double handling. OPEN_ACTIVITY only logs. OPEN_LINK logs here and then logs again
            // inside openLink. SHOW_GAMES and PREMIUM do nothing.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popUpItem.type == PopUpItem.OPEN_IN_STORE) {
                        adsHelper.openAppInStore(context, popUpItem.uri);
                    } else if (popUpItem.type == PopUpItem.OPEN_IN_STORE_ALL_IN_ONE) {
                        AllInOne.openInAppStore("banner_list");
                    } else if (popUpItem.type == PopUpItem.OPEN_ACTIVITY) {
                        Map<String, String> articleParams = new HashMap<>();
                        articleParams.put("list", popUpItem.uri);
                        FlurryUtil.logEvent("my ads", articleParams);
                    } else if (popUpItem.type == PopUpItem.OPEN_LINK) {
                        Map<String, String> articleParams = new HashMap<>();
                        articleParams.put("list", popUpItem.uri);
                        FlurryUtil.logEvent("my ads", articleParams);
                        adsHelper.openLink(context, popUpItem.uri);
                    }
                }
            });

        }
    }

    /**
     * Returns the same AdmobUtil request as getRequest, so both branches in addExternalAd send the
     * same request.
     */
    private AdRequest getRequestWithKeywords() {
        return AdmobUtil.getRequest();
    }

    public AdRequest getRequest() {
        return AdmobUtil.getRequest();
    }

    public static String[] testDevices = {
            "5FC0FA42656958BC69096AD6993F3D29",
            "BB2C6572E0378DECC16CAC97987AF089",
            "CE41B8181FD97FBDE14ACAEBABF1EED6",
            "50686EE3B0B86633713536ABA0A8D751",
            "449465FD665512D29A52C215DC2F0954"
    };



}
