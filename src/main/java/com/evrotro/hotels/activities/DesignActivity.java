/*
 * Sets up the shared look of the hotel screen when it is created and offers helpers that
 * subclasses call while searching and switching views. The colour read in onCreate is kept in
 * titleColor and reused by the tab highlight and the toolbar alpha, so it must be set before those
 * run. Switching tabs only changes mapTrigger and calls replaceFragment, which each subclass
 * supplies; the allocate methods move the highlight separately.
 */
package com.evrotro.hotels.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evrotro.hotels.R;
import com.evrotro.hotels.interfaces.DesignActivityInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The look of the hotel screen: the toolbar in the colour the guide sends ("main_color"), its
 * title or its two rows (city, dates) during a search, and the list / map / filter switcher.
 */
public abstract class DesignActivity extends HotelSuperActivity implements DesignActivityInterface {

    private static final String TAG = "DesignActivity";
    int titleColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the app's own main colour when the caller sent none.
        titleColor = getIntent().getIntExtra(HotelsMapActivity.MAIN_COLOR_BUNDLE,
                colorsManager.getColor(R.color.hotel_main_color));
        toolbar.setBackgroundColor(titleColor);
        switcherLayout.setBackgroundColor(titleColor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitleOnToolbar();
        showList = initSwitch(R.id.map_switch_to_list, "list");
        showMap = initSwitch(R.id.map_switch_to_map, "online_map");
        showOfflineMap = initSwitch(R.id.map_switch_to_offline_map, "offline_map");
        allocateListButton();
        // Default stay: check-in tomorrow and check-out the day after, so one night; the second
        // add builds on the first.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        fromDate = cal.getTime();
        cal.add(Calendar.DATE, 1);
        toDate = cal.getTime();
    }

    /** A switcher tab that shows its screen when it is not the one shown. */
    private TextView initSwitch(int id, final String trigger) {
        TextView tab = (TextView) findViewById(id);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the tab already shown does nothing, so the fragment is not rebuilt.
                if (!mapTrigger.equals(trigger)) {
                    Log.d(TAG, "switch to " + trigger);
                    mapTrigger = trigger;
                    replaceFragment();
                }
            }
        });
        return tab;
    }

    public abstract void replaceFragment();

    /** The tab shown gets a white underline and full white text; the others dimmed text. */
    void allocateListButton() {
        allocate(listContainer, showList);
    }

    void allocateMapButton() {
        allocate(onlineContainer, showMap);
    }

    void allocateOfflineMapButton() {
        allocate(offlineContainer, showOfflineMap);
    }

    /**
     * Resets all three tabs to the unselected look first, then marks the chosen one; without the
     * reset the previously chosen tab would stay white. 0x99 is 153 of 255, so the text is about
     * 60% opaque.
     */
    private void allocate(View container, TextView tab) {
        listContainer.setBackgroundColor(titleColor);
        onlineContainer.setBackgroundColor(titleColor);
        offlineContainer.setBackgroundColor(titleColor);
        showList.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        showMap.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        showOfflineMap.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        container.setBackgroundColor(Color.WHITE);
        tab.setTextColor(Color.WHITE);
    }

    /** The toolbar during a search: the city above the dates, no title. */
    void setDatesAndCityToBar(Date from, Date to, String city) {
        // Shows the day and short month name in the device language; the empty title keeps it from
        // overlapping the two rows.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
        toolbar.setTitle("");
        toolbarTwoRowsLL.setVisibility(View.VISIBLE);
        toolbarCityTv.setText(city);
        toolbarDatesTv.setText(String.format("%s - %s", sdf.format(from), sdf.format(to)));
    }

    public void setTitleOnToolbar() {
        toolbarTwoRowsLL.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.hotels_search));
        }
        setDefIconToBar();
    }

    /** The theme's action bar height in pixels, 0 when the theme has none. */
    public int getToolbarHeight() {
        TypedValue tv = new TypedValue();
        // The third argument resolves references, so a theme attribute that points to a dimension
        // resource still yields a value. The pixel size scales it by density, so 56dp on a 3x
        // screen gives 168.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    @Override
    public void changeToolbarAlpha(int alpha) {
        // Alpha runs from 0 (clear) to 255 (solid), and the red, green and blue of titleColor are
        // kept, so 128 gives the same colour half see-through.
        toolbar.setBackground(new ColorDrawable(Color.argb(alpha,
                Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor))));
    }

    @Override
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }
}
