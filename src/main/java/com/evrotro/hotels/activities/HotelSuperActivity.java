/*
 * Base screen for hotel search activities. onCreate builds the shared hotel layout, either alone
 * or as the main content of a navigation drawer, then looks up the toolbar, switcher and container
 * views and precomputes pixel sizes for subclasses. isSingleApp chooses the drawer path and is
 * read inside onCreate, so setSingleApp must run before that, for example from a subclass
 * constructor. The class holds the full and filtered hotel lists and the price bounds that
 * subclasses fill, and hands out whichever list the filter flag selects. It also picks the display
 * currency and sets the toolbar's home icon.
 */
package com.evrotro.hotels.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrotro.hotels.ColorsManager;
import com.beldario.cityguides.helper.Helper;
import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.HotelsHelper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.evrotro.hotels.R;
import com.evrotro.hotels.fragments.CalendarFragment;
import com.evrotro.hotels.fragments.FilterFragment;
import com.evrotro.hotels.fragments.HotelMap;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public abstract class HotelSuperActivity extends AppCompatActivity {
	final String LOG_TAG = "HotelSuperActivity";
	private static final String TAG = "HotelSuperActivity";
	/**
	 * Chooses drawer or plain layout; onPostCreate and onConfigurationChanged read it again and
	 * then expect mDrawerToggle to exist.
	 */
	protected boolean isSingleApp;
	protected String mapTrigger = "list";
	public String mapType;
	public String mapId = "";
	/**
	 * Full result list; filteredHotels holds the subset chosen by the filter, and getHotels
	 * switches between the two.
	 */
	protected ArrayList<Hotel> originalHotels = new ArrayList<>();
	protected ArrayList<Hotel> filteredHotels = new ArrayList<>();
	/**
	 * Both bounds stay 0 until results are parsed, and 0 means no priced hotel has been seen.
	 */
	protected int absoluteMinPrice = 0;
	protected int absoluteMaxPrice = 0;
	protected String appId = "";
	protected RelativeLayout mapMain;
	protected HotelMap myMapFragment;
	LinearLayout toolbarTwoRowsLL;
	TextView toolbarCityTv;
	EditText toolbarEditText;
	TextView toolbarDatesTv;
	CalendarFragment calendarFragment;
	MyPreferencesManager myPreferencesManager;
	ColorsManager colorsManager;
	Toolbar toolbar;
	FrameLayout fl;
	TextView showList;
	int dp1;
	int dp16;
	int dp24;
	int dp50;
	int dp72;
	int dp80;
	FrameLayout containerToolbarAndSwitcher;
	TextView showMap;
	TextView showOfflineMap;
	LinearLayout switcherLayout;
	FragmentManager fm;
	LinearLayout listContainer;
	LinearLayout offlineContainer;
	LinearLayout onlineContainer;
	Helper helper;
	HotelsHelper hotelsHelper;
	Date fromDate;
	Date toDate;
	DrawerLayout mDrawer;
	ActionBarDrawerToggle mDrawerToggle;

	public HotelSuperActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int layoutId;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (isSingleApp) {
			// the hotel layout is placed inside the drawer as its main content
			layoutId = R.layout.hotel;
			View contentView = inflater.inflate(layoutId, null, false);
			setContentView(R.layout.drawer_n_activity);
			mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (mDrawer!=null) {
				// Index 0 matters because DrawerLayout treats its first child as the content drawn
				// behind the drawer panels.
				mDrawer.addView(contentView, 0);
			}
		} else {
			layoutId = R.layout.hotel;
			setContentView(layoutId);
		}
		hotelsHelper = new HotelsHelper();
		myPreferencesManager = new MyPreferencesManager(this);
		colorsManager = new ColorsManager(this);
		mapMain = (RelativeLayout) findViewById(R.id.map_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarTwoRowsLL = (LinearLayout) findViewById(R.id.toolbar_two_row);
		toolbarCityTv = (TextView) findViewById(R.id.toolbar_city);
		toolbarEditText = (EditText) findViewById(R.id.toolbar_et);
		toolbarDatesTv = (TextView) findViewById(R.id.toolbar_dates);
		// The toolbar must become the support action bar before setDefIconToBar and the drawer
		// toggle run, since both work through getSupportActionBar.
		setSupportActionBar(toolbar);
		setDefIconToBar();
		if (isSingleApp) {
			setHomeButtonToActionBar();
		}
		fm = getSupportFragmentManager();
		switcherLayout = (LinearLayout) findViewById(R.id.hotel_switcher_layout);
		containerToolbarAndSwitcher = (FrameLayout) findViewById(R.id.hotel_toolbar_and_switcher);
		fl = (FrameLayout) findViewById(R.id.map_fragment_container);
		listContainer = (LinearLayout) findViewById(R.id.map_switch_to_list_container);
		offlineContainer = (LinearLayout) findViewById(R.id.map_switch_to_offline_map_container);
		onlineContainer = (LinearLayout) findViewById(R.id.map_switch_to_map_container);
		helper = new Helper(this);
		// dp1 holds the pixel size of 3 dip, not 1; every value is cut to an int by the cast.
		dp1 = (int) helper.dipToPixel(3);
		dp16 = (int) helper.dipToPixel(16);
		dp24 = (int) helper.dipToPixel(24);
		dp50 = (int) helper.dipToPixel(50);
		dp72 = (int) helper.dipToPixel(72);
		dp80 = (int) helper.dipToPixel(80);
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	public void setSingleApp(boolean isSingleApp) {
		this.isSingleApp = isSingleApp;
	}

	protected abstract void openList();

	protected ArrayList<Hotel> getHotels() {
		// The choice rests on a static flag in FilterFragment, shared by every instance rather
		// than held per activity.
		if (FilterFragment.isFilterApplied) return filteredHotels;
		else return originalHotels;
	}

	public ArrayList<Hotel> getData() {
		return getHotels();
	}

	protected String getCurrency() {
		// A saved currency code wins; the device locale is consulted only when that preference is
		// empty.
		String hotelCurrencyCode = myPreferencesManager.loadStringPreferences("hotel_currency_code");
		if (hotelCurrencyCode.isEmpty()) {
			String userCountryCode;
			try {
				// Currency.getInstance throws IllegalArgumentException for a locale whose country
				// is missing or has no ISO currency, and that case falls back to USD.
				userCountryCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
			} catch (IllegalArgumentException e) {
				return "USD";
			}
			// Only the listed codes are accepted: a German locale gives EUR, while a Japanese one
			// gives JPY, which is not listed, so USD is returned.
			if (userCountryCode.equals("AUD") || userCountryCode.equals("AZN") || userCountryCode.equals("BYR") ||
					userCountryCode.equals("CAD") || userCountryCode.equals("CHF") || userCountryCode.equals("CNY") ||
					userCountryCode.equals("EGP") || userCountryCode.equals("EUR") || userCountryCode.equals("GBP") ||
					userCountryCode.equals("HKD") || userCountryCode.equals("IDR") || userCountryCode.equals("INR") ||
					userCountryCode.equals("KOK") || userCountryCode.equals("KZT") || userCountryCode.equals("LTL") ||
					userCountryCode.equals("NZD") || userCountryCode.equals("PHP") || userCountryCode.equals("PKR") ||
					userCountryCode.equals("RUB") || userCountryCode.equals("SGD") || userCountryCode.equals("THB") ||
					userCountryCode.equals("UAH") || userCountryCode.equals("USD") || userCountryCode.equals("ZAR")) {
				return userCountryCode;
			} else {
				return "USD";
			}
		} else {
			return hotelCurrencyCode;
		}
	}

	private void setHomeButtonToActionBar() {
		// Both accessibility descriptions use the same string resource, and the overridden
		// callbacks only call super.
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
		// syncState matches the indicator to the drawer's current open state; onPostCreate repeats
		// it once state has been restored.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs only in drawer mode because mDrawerToggle is created only there.
		if (isSingleApp) mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isSingleApp) mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Like setDefIconToBar, this changes the icon only when the bar's title is non-null.
	 */
	public void setArrowToBar() {
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			if (supportActionBar.getTitle() != null) {
				supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
			}
		}
	}

	/**
	 * Shows the menu icon in drawer mode and the back arrow otherwise; onCreate calls it right
	 * after setSupportActionBar.
	 */
	public void setDefIconToBar() {
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			if (supportActionBar.getTitle() != null) {
				if (isSingleApp) {
					supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24px);
				} else {
					supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
