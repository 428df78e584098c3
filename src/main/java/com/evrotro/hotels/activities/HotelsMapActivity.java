/*
 * Concrete hotel search screen that marks its map type as "Normal" and builds on the polling and
 * parsing inherited from NetworkActivity. It stores filtered hotel lists handed to it and
 * refreshes the fragments. The back button closes whichever overlay fragment is showing before the
 * activity itself is left.
 */
package com.evrotro.hotels.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.R;

import java.util.ArrayList;

public class HotelsMapActivity extends NetworkActivity implements FragmentHelperActivity.OnActionListener, DbActivity.OnDbListener {

    static final String TAG = "HotelsMapActivity";
	public final String MAP_TYPE = "Normal";
    public static final int TIME = 25000;
	public static final String MAIN_COLOR_BUNDLE = "main_color";

	public HotelsMapActivity() {
        // Set in the constructor so the value is already in place when onCreate and anything it
        // triggers read mapType.
        mapType = MAP_TYPE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setActionBarTitle() {
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(getString(R.string.hotels_search));
			supportActionBar.setTitle(getString(R.string.hotels_search));
		}
	}

	@Override
	public void setFilteredData(ArrayList<Hotel> hotels) {
		// The new list replaces filteredHotels whole; getHotels returns it only while the filter
		// flag is set.
		filteredHotels = hotels;
        refreshAllPossibleFragments();
	}

    @Override
    public void onBackPressed() {
        // The checks run in a fixed order, so with several fragments added the calendar closes
        // first, then settings, details, search and the waiting screen; the activity closes only
        // when none of them is added.
        if (calendarFragment.isAdded()) {
            closeCalendar(null, null);
        } else if (settingsFragment.isAdded()) {
            closeSettingsFragment();
        } else if (hotelDetailFragment.isAdded()) {
            closeHotelDetailFragment();
        } else if (searchFragment.isAdded()) {
            closeSearchFragment(null);
        } else if (searchSrsvrFragment.isAdded()) {
            closeSearchScrsvrFragment(true);
        } else {
            super.onBackPressed();
        }
    }

}
