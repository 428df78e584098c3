/*
 * Hosts a search screen with three modes (points of interest, address and coordinates), each shown
 * as a fragment in one container and chosen through a tab strip of three text views. The field
 * mapTrigger holds the current mode. The tab click handlers set it and call replaceFragment, which
 * recolours the tabs and swaps the fragment. onCreate must look up the views and create the three
 * fragments before the first replaceFragment call, which it makes last, after reading the intent
 * extras. When the intent asks for it, the back key and the action bar's up arrow return to
 * MainActivity instead of the usual back behaviour.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.helper.TipTabActivity;

public class SearchActivity extends SubActivity {
	final String LOG_TAG = "SearchActivity";

	/**
	 * Current search mode: "POI", "address" or "coordinates". It starts as "POI", so the first
	 * replaceFragment call in onCreate shows the POI fragment.
	 */
	String mapTrigger = "POI";

	TextView showPOI;
	TextView showAddress;
	TextView showCoordinate;
	
	LinearLayout addressContainer;
	LinearLayout coordinatesContainer;
	LinearLayout poiContainer;
	
	MyLocationManager myLocationManager;

	SearchPoiFragment searchPoiFragment;
	public AddressSearchFragment addressSearchFragment;
	SearchCoordinatesFragment searchCoordinatesFragment;
	FragmentManager fragmentManager;
	FrameLayout fragmentContainer;
	String masterType = "";
	String mainDbFileName = "";
	MyPreferencesManager myPreferencesManager;
	
	/**
	 * Set from the "backToMainMenu" extra, default false. When true, the back key and the up arrow
	 * start MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	boolean isBackToMainMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setBarParams();

		Settings settings = new Settings();
		mainDbFileName = settings.getDbFileName(this,
				settings.getAppId(this), LOG_TAG);
		
		// The location manager ignores location updates here. It is kept in a field so that onStop
		// can disconnect its client.
		myLocationManager = new MyLocationManager(this) {
			@Override
			public void onLocationAvailable(Location l) {
			}
		};

		fragmentContainer = (FrameLayout) findViewById(R.id.search_fragment_container);
		fragmentManager = getSupportFragmentManager();
		myPreferencesManager = new MyPreferencesManager(SearchActivity.this);

		showTip();
		// These fields start null, so each fragment is created once per activity instance and then
		// reused on every tab switch rather than rebuilt.
		if (searchPoiFragment == null) {
			searchPoiFragment = new SearchPoiFragment();
		}
		if (addressSearchFragment == null) {
			addressSearchFragment = new AddressSearchFragment();
		}
		if (searchCoordinatesFragment == null) {
			searchCoordinatesFragment = new SearchCoordinatesFragment();
		}

		
			poiContainer = (LinearLayout) findViewById(R.id.search_switch_to_POI_container);
			addressContainer = (LinearLayout) findViewById(R.id.search_switch_to_address_container);
			coordinatesContainer = (LinearLayout) findViewById(R.id.search_switch_to_coordinates_container);
			
			showPOI = (TextView) findViewById(R.id.search_switch_to_POI);
			// titleColor is inherited, since this class does not declare it. The tabs share it as
			// background with the action bar, and each label's text is upper-cased once here.
			showPOI.setBackgroundColor(titleColor);
			showPOI.setText(showPOI.getText().toString().toUpperCase());
			showPOI.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "showList= " + mapTrigger);
					// Tapping the tab that is already shown does nothing, so the same fragment is
					// never replaced with itself.
					if (!mapTrigger.equals("POI")) {
						mapTrigger = "POI";
						replaceFragment();
					}
				}
			});

			showAddress = (TextView) findViewById(R.id.search_switch_to_address);
			showAddress.setBackgroundColor(titleColor);
			showAddress.setText(showAddress.getText().toString().toUpperCase());
			showAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mapTrigger.equals("address")) {
						mapTrigger = "address";
						replaceFragment();
					}
				}
			});

			showCoordinate = (TextView) findViewById(R.id.search_switch_to_coordinates);
			showCoordinate.setBackgroundColor(titleColor);
			showCoordinate.setText(showCoordinate.getText().toString().toUpperCase());
			showCoordinate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mapTrigger.equals("coordinates")) {
						mapTrigger = "coordinates";
						replaceFragment();
					}
				}
			});
		
		// getStringExtra yields null when the extra is absent, so masterType can be null after
		// this line even though it starts as an empty string.
		masterType = getIntent().getStringExtra("master_type");
		isBackToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);
		replaceFragment();
	}

	/**
	 * Swaps the container's fragment to match mapTrigger and highlights the matching tab. Any
	 * other mapTrigger value only clears the container's views. commitAllowingStateLoss lets the
	 * switch run even after the activity state has been saved, accepting that the change may be
	 * lost if the activity is recreated.
	 */
	public void replaceFragment() {
		Log.d(LOG_TAG, "replaceFragment");
		fragmentContainer.removeAllViewsInLayout();
		if (mapTrigger.equals("POI")) {
			allocatePoiButton();
			fragmentManager
					.beginTransaction()
					.replace(R.id.search_fragment_container,
							searchPoiFragment).commitAllowingStateLoss();
		} else if (mapTrigger.equals("address")) {
			allocateAddressButton();
			fragmentManager
					.beginTransaction()
					.replace(R.id.search_fragment_container,
							addressSearchFragment).commitAllowingStateLoss();
		} else if (mapTrigger.equals("coordinates")) {
			allocateCoordinateButton();
			fragmentManager
					.beginTransaction()
					.replace(R.id.search_fragment_container,
							searchCoordinatesFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Marks the POI tab as selected: its container turns white and its label fully opaque white.
	 * The other two containers take titleColor, and their labels take alpha 153, about 60 percent
	 * (153/255 = 0.6). The two other allocate methods apply the same pattern to their own tab.
	 */
	private void allocatePoiButton() {
		poiContainer.setBackgroundColor(Color.WHITE);
		addressContainer.setBackgroundColor(titleColor);
		coordinatesContainer.setBackgroundColor(titleColor);
		showPOI.setTextColor(Color.argb(255, 255, 255, 255));
		showAddress.setTextColor(Color.argb(153, 255, 255, 255));
		showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));
	}
	
	private void allocateCoordinateButton() {
		poiContainer.setBackgroundColor(titleColor);
		addressContainer.setBackgroundColor(titleColor);
		coordinatesContainer.setBackgroundColor(Color.WHITE);
		showPOI.setTextColor(Color.argb(153, 255, 255, 255));
		showAddress.setTextColor(Color.argb(153, 255, 255, 255));
		showCoordinate.setTextColor(Color.argb(255, 255, 255, 255));
	}
	
	private void allocateAddressButton() {
		poiContainer.setBackgroundColor(titleColor);
		addressContainer.setBackgroundColor(Color.WHITE);
		coordinatesContainer.setBackgroundColor(titleColor);
		showPOI.setTextColor(Color.argb(153, 255, 255, 255));
		showAddress.setTextColor(Color.argb(255, 255, 255, 255));
		showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));
	}

	/**
	 * Hides the soft keyboard for whichever view has focus. It returns quietly when there is no
	 * input service, no focused view or no window token.
	 */
	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			View focusView = getCurrentFocus();
			if (focusView != null) {
				IBinder binder = focusView.getWindowToken();
				if (binder != null) {
					imm.hideSoftInputFromWindow(binder, 0);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of the back key acts, so holding the key does not start
		// MainActivity again and again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isBackToMainMenu) {
				Intent intent = new Intent(SearchActivity.this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity in the task forward and finishes the
				// activities above it. Returning true stops the default back handling.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow follows the same rule as the back key: default handling unless
			// backToMainMenu was set.
			if (!isBackToMainMenu)
				return super.onOptionsItemSelected(item);
			else {
				Intent intent = new Intent(SearchActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void setBarParams() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setBackgroundDrawable(new ColorDrawable(titleColor));
			// The "title" extra overrides the default search title. Elevation 0 removes the bar's
			// shadow.
			String title = getIntent().getStringExtra("title");
			if (title != null)
				bar.setTitle(title);
			else
				bar.setTitle(getString(R.string.default_search));
			bar.setElevation(0);
		}
	}

	@Override
	public void setTag() {
		TAG = TAG;		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Disconnects the location client whenever the screen stops being visible.
		if (myLocationManager!=null)
			myLocationManager.disconnectClient();
	}
	/**
	 * Starts TipTabActivity with tip_key 1 only when the int preference "tip_tab_key_search" loads
	 * as 0. Nothing here changes that preference, so the tip is started on every create while it
	 * stays 0.
	 */
	private void showTip() {
		if (myPreferencesManager.loadIntPreferences("tip_tab_key_search")==0) {
		Intent tipIntent = new Intent(SearchActivity.this,
				TipTabActivity.class);
		tipIntent.putExtra("tip_key", 1);
		startActivity(tipIntent);
		}
	}

}
