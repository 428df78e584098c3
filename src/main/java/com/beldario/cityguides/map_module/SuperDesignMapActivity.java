/*
 * Builds the shared map screen layout: it inflates the map layout, makes the toolbar the action
 * bar, moves it below a colored status-bar strip on KitKat and later, and wires three tabs for
 * list, online map and offline map. Each tab click stores its mode in mapTrigger and calls the
 * abstract replaceFragment, which subclasses implement. The allocate methods restyle the tabs so
 * one appears selected, and helpers report toolbar and status bar heights and hide the circle
 * views or the toolbar background. It relies on the inherited titleColor and mapTrigger, and its
 * views exist only after onCreate.
 */
package com.beldario.cityguides.map_module;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.views.BigCircleView;

public abstract class SuperDesignMapActivity extends SuperInitMapActivity {

    protected CoordinatorLayout mapMain;

    private LinearLayout listContainer;
    private LinearLayout offlineContainer;
    private LinearLayout onlineContainer;
    private TextView showList;
    private TextView showMap;
    private TextView showOfflineMap;

    protected BigCircleView bigCircle;
    protected BigCircleView smallCircleSecond;

    protected Toolbar toolbar;

    /**
     * Read by the toolbar setup in onCreate, so setDataType changes that setup only when called
     * before it; FOURSQUARE skips the status-bar offset.
     */
    protected SuperMapActivity.DataType dataType = SuperMapActivity.DataType.MARKERS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

        mapMain = (CoordinatorLayout) findViewById(R.id.map_main);
        // setting toolbar
        toolbar = (Toolbar) findViewById(R.id.map_toolbar);

        // On KitKat and later, with any data type but FOURSQUARE, the toolbar gets a top margin
        // equal to the status bar height and a view of that height in the title color is added to
        // mapMain.
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !dataType.equals(SuperMapActivity.DataType.FOURSQUARE)) {
            // set margins
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
            // With a status bar height of 72 px, the toolbar gets a 72 px top margin and the
            // colored view is 72 px tall.
            int statusBarHeight = getStatusBarHeight();
            params.setMargins(0, statusBarHeight, 0, 0);
            // add colored view for transparency
            View mTopView = new View(this);
            mTopView.setBackgroundColor(titleColor);
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            if (mapMain != null) {
                mapMain.addView(mTopView, layoutParams);
            }
        }

        setSupportActionBar(toolbar);

        listContainer = (LinearLayout) findViewById(R.id.map_switch_to_list_container);
        offlineContainer = (LinearLayout) findViewById(R.id.map_switch_to_offline_map_container);
        onlineContainer = (LinearLayout) findViewById(R.id.map_switch_to_map_container);
        bigCircle = (BigCircleView) findViewById(R.id.easy_map_circle);
        smallCircleSecond = (BigCircleView) findViewById(R.id.easy_map_circle_small_second);

        // buttons list/map
        // List
        showList = (TextView) findViewById(R.id.map_switch_to_list);
        ColorDrawable normalColorListDrawable = new ColorDrawable(titleColor);
        ColorDrawable pressedColorListDrawable = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable stateListDrawableList = new StateListDrawable();
        // The pressed state is added before the wildcard because a StateListDrawable uses the
        // first entry that matches, and the wildcard matches every state.
        stateListDrawableList.addState(new int[]{android.R.attr.state_pressed}, pressedColorListDrawable);
        stateListDrawableList.addState(StateSet.WILD_CARD, normalColorListDrawable);

        // setBackground exists only from Jelly Bean on; older releases use setBackgroundDrawable,
        // and the other two tabs do the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            showList.setBackground(stateListDrawableList);
        else showList.setBackgroundDrawable(stateListDrawableList);

        // The label is uppercased at runtime from its layout text.
        showList.setText(showList.getText().toString().toUpperCase());

        showList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on the mode already shown does nothing; otherwise mapTrigger changes
                // before replaceFragment runs, so the implementation sees the new mode.
                if (!mapTrigger.equals("list")) {
                    mapTrigger = "list";
                    replaceFragment();
                }
            }
        });

        // Map
        showMap = (TextView) findViewById(R.id.map_switch_to_map);
        ColorDrawable normalColorMapDrawable = new ColorDrawable(titleColor);
        ColorDrawable pressedColorMapDrawable = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable stateListDrawableMap = new StateListDrawable();
        stateListDrawableMap.addState(new int[]{android.R.attr.state_pressed}, pressedColorMapDrawable);
        stateListDrawableMap.addState(StateSet.WILD_CARD, normalColorMapDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            showMap.setBackground(stateListDrawableMap);
        } else {
            showMap.setBackgroundDrawable(stateListDrawableMap);
        }
        showMap.setText(showMap.getText().toString().toUpperCase());

        showMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same pattern for the "online_map" mode.
                if (!mapTrigger.equals("online_map")) {
                    mapTrigger = "online_map";
                    replaceFragment();
                }
            }
        });

        // Offline Map
        showOfflineMap = (TextView) findViewById(R.id.map_switch_to_offline_map);
        ColorDrawable normalColorOfflineMapDrawable = new ColorDrawable(titleColor);
        ColorDrawable pressedColorOfflineMapDrawable = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable stateListDrawableOfflineMap = new StateListDrawable();
        stateListDrawableOfflineMap.addState(new int[]{android.R.attr.state_pressed}, pressedColorOfflineMapDrawable);
        stateListDrawableOfflineMap.addState(StateSet.WILD_CARD, normalColorOfflineMapDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            showOfflineMap.setBackground(stateListDrawableOfflineMap);
        } else {
            showOfflineMap.setBackgroundDrawable(stateListDrawableOfflineMap);
        }
        showOfflineMap.setText(showOfflineMap.getText().toString().toUpperCase());

        showOfflineMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same pattern for the "offline_map" mode.
                if (!mapTrigger.equals("offline_map")) {
                    mapTrigger = "offline_map";
                    replaceFragment();
                }
            }
        });

    }

    @Override
    public void setTag() {

    }

    @Override
    public void setBarParams() {

    }

    // for split two types of data mapActivity (markers and foursquare venues)
    public void setDataType(SuperMapActivity.DataType dataTypeFromIntent) {
        this.dataType = dataTypeFromIntent;
    }

    /**
     * Resolves the theme's actionBarSize to pixels for the current display, or returns 0 when the
     * theme does not define it.
     */
    public int getToolbarHeight() {
        TypedValue tv = new TypedValue();
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the system has no such dimension, which leaves the height
        // at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Called by each tab listener right after mapTrigger changes.
     */
    abstract public void replaceFragment();

    /**
     * Marks the list tab as selected: its container turns white and its label fully opaque white,
     * while the other two containers take the title color and their labels white at alpha 0x99,
     * that is 153 of 255 or about 60% opacity.
     */
    protected void allocateListButton() {
        listContainer.setBackgroundColor(Color.WHITE);
        offlineContainer.setBackgroundColor(titleColor);
        onlineContainer.setBackgroundColor(titleColor);
        showList.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        showMap.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        showOfflineMap.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
    }

    /**
     * Same scheme with the online map tab selected.
     */
    protected void allocateMapButton() {
        listContainer.setBackgroundColor(titleColor);
        offlineContainer.setBackgroundColor(titleColor);
        onlineContainer.setBackgroundColor(Color.WHITE);
        showList.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        showMap.setTextColor(Color.argb(0xff, 0xFF, 0xFF, 0xFF));
        showOfflineMap.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
    }

    /**
     * Same scheme with the offline map tab selected.
     */
    protected void allocateOfflineMapButton() {
        listContainer.setBackgroundColor(titleColor);
        offlineContainer.setBackgroundColor(Color.WHITE);
        onlineContainer.setBackgroundColor(titleColor);
        showList.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        showMap.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        showOfflineMap.setTextColor(Color.argb(0xff, 0xFF, 0xFF, 0xFF));
    }

    /**
     * GONE also frees the space these views took in the layout.
     */
    public void hideCircles() {
        bigCircle.setVisibility(View.GONE);
        smallCircleSecond.setVisibility(View.GONE);
    }

    public void hideActionBarBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Alpha 0 makes the toolbar background fully transparent, so the color channels have
            // no visible effect.
            toolbar.setBackground(new ColorDrawable(Color.argb(0, 0xFF, 0x80, 0x80)));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0xFF, 0x80, 0x80)));
        }
    }

}
