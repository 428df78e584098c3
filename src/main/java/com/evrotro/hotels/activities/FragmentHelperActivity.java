/*
 * Hosts the hotel search screens as fragments in one container. The map, filter and list fragments
 * are added once in onCreate and switched by show/hide in replaceFragment, depending on
 * mapTrigger. Search, progress, settings, calendar and hotel detail screens are added on top with
 * addToBackStack, and each close method pops the back stack and restores the toolbar title, home
 * icon and switcher. Search parameters (city, adult and kid counts, dates) live in fields and
 * preferences until startSearch builds a request and runs a GetGsonTask. On state save, open
 * overlays are closed and the open hotel is kept so onCreate can reopen it.
 */
package com.evrotro.hotels.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evrotro.hotels.CaldroidListener;
import com.evrotro.hotels.City;
import com.evrotro.hotels.GetGsonTask;
import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.R;
import com.evrotro.hotels.fragments.CalendarFragment;
import com.evrotro.hotels.fragments.FilterFragment;
import com.evrotro.hotels.fragments.HotelDetailFragment;
import com.evrotro.hotels.fragments.HotelMap;
import com.evrotro.hotels.fragments.ListFragment;
import com.evrotro.hotels.fragments.SearchFragment;
import com.evrotro.hotels.fragments.SearchSrsvrFragment;
import com.evrotro.hotels.fragments.SettingsFragment;
import com.evrotro.hotels.interfaces.OnDetailHotelListener;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Navigation hub for the hotel search flow; OnDetailHotelListener callbacks such as
 * closeHotelDetailFragment, replaceFragment, openList and startNewSearch are implemented below.
 */
public class FragmentHelperActivity extends DesignActivity implements
        OnDetailHotelListener {
    /**
     * Preference keys for the last search. City keys are written by saveCityToPref, the count keys
     * by setAdultCount and setKidCount, and the date keys by closeCalendar as epoch milliseconds.
     */
    public static final String CITY_NAME_PREF = "city_name_pref";
    static final String TAG = "FragmentHelperActivity";
    public static final String CITY_ID_PREF = "city_id_pref";
    public static final String ADULTS_COUNT_PREF = "adults_count_pref";
    public static final String START_DATE_PREF = "start_date_pref";
    public static final String END_DATE_PREF = "end_date_pref";
    public static final String KIDS_COUNT_PREF = "kids_count_pref";
    /**
     * Delay in milliseconds (500) used by onHotelClick before it updates the detail header and
     * restores the toolbar alpha.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * Overlay fragments, created anew on every initFragments call and added or removed through the
     * back stack.
     */
    protected HotelDetailFragment hotelDetailFragment;
    protected SettingsFragment settingsFragment;
    protected FilterFragment filterFragment;

    /**
     * The list is the fragment that initFragments leaves visible at start; map and filter are
     * added hidden next to it.
     */
    protected ListFragment mapListViewFragment;
    protected SearchSrsvrFragment searchSrsvrFragment;
    protected SearchFragment searchFragment;

    /**
     * Current search parameters, kept as strings because they go straight into generateRequest and
     * the detail bundle. The defaults are 2 adults and 0 kids; the city stays empty until a city
     * is chosen.
     */
    String cityId = "";
    String cityName = "";
    String adultCount = "2";
    String kidCount = "0";
    /**
     * Cancel flag for the running request, mirrored into searchSrsvrFragment by
     * setCancelledRequest.
     */
    private boolean isCancelledRequest = false;
    /**
     * Hotel last opened by onHotelClick; onSaveInstanceState stores it under "current_hotel".
     */
    private Hotel currentHotel = null;
    /**
     * Kept as a field so the Snackbar's own action listener can dismiss it.
     */
    private Snackbar snackbar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initFragments must run first: restoreFragments may call onHotelClick, which reads
        // hotelDetailFragment and mapListViewFragment.
        initFragments();
        restoreFragments(savedInstanceState);
    }

    /**
     * On a first launch the bundle is null and nothing happens. After recreation, a saved hotel
     * reopens the detail screen with isFromGoogleMap true, so the list fragment's bitmap is not
     * needed.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        } else {
            Serializable temp = savedInstanceState
                    .getSerializable("current_hotel");
            if (temp != null) {
                onHotelClick((Hotel) temp, true);
            }
        }
    }

    /**
     * The map, list and filter fragments are only created when their fields are null; calendar,
     * search, progress, settings and detail are always recreated. All fragments are then attached
     * in one synchronous transaction.
     */
    public void initFragments() {
        if (myMapFragment == null) {
            myMapFragment = new HotelMap();
        }

        if (mapListViewFragment == null) {
            mapListViewFragment = new ListFragment();
            // The list gets the orange button color and the title color through its arguments,
            // before createListener is called.
            int color = colorsManager.getColor(R.color.Orange);
            Bundle b = new Bundle();
            b.putInt("search_button_color", color);
            b.putInt("main_color", titleColor);
            mapListViewFragment.setArguments(b);
            mapListViewFragment.createListener();
        }
        if (filterFragment == null) {
            filterFragment = new FilterFragment();
        }

        // Calendar.MONTH is zero-based, so one is added. For example, March gives 2 and is stored
        // as month 3. The minimum date is now, so past days cannot be picked.
        calendarFragment = new CalendarFragment();
        Bundle bundle = new Bundle();
        Calendar cal = Calendar.getInstance();
        bundle.putInt("month", cal.get(Calendar.MONTH) + 1);
        bundle.putInt("year", cal.get(Calendar.YEAR));
        calendarFragment.setArguments(bundle);
        calendarFragment.setMinDate(Calendar.getInstance().getTime());

        CaldroidListener caldroidListener = new CaldroidListener(
                calendarFragment, this);

        calendarFragment.setCaldroidListener(caldroidListener);
        searchFragment = new SearchFragment();
        // The cached city list from preferences is handed to the search fragment as a raw string
        // under the same key.
        String inputArray = myPreferencesManager
                .loadStringPreferences("hotel_cities_array");
        Bundle b = new Bundle();
        b.putString("hotel_cities_array", inputArray);
        searchFragment.setArguments(b);

        searchSrsvrFragment = new SearchSrsvrFragment();
        settingsFragment = new SettingsFragment();
        hotelDetailFragment = new HotelDetailFragment();

        // After recreation, the FragmentManager may already hold fragments under these tags. Those
        // are removed so the container does not show duplicates. commitNowAllowingStateLoss runs
        // synchronously, so the fragments are attached before restoreFragments opens a hotel.
        FragmentTransaction transaction = fm.beginTransaction();
        removeRestoredFragment(transaction, "map_fragment", myMapFragment);
        removeRestoredFragment(transaction, "filter_fragment", filterFragment);
        removeRestoredFragment(transaction, "list_fragment", mapListViewFragment);
        transaction.add(R.id.map_fragment_container, myMapFragment, "map_fragment");
        transaction.hide(myMapFragment);
        transaction.add(R.id.map_fragment_container, filterFragment, "filter_fragment");
        transaction.hide(filterFragment);
        transaction.add(R.id.map_fragment_container, mapListViewFragment, "list_fragment");
        transaction.commitNowAllowingStateLoss();

    }

    /**
     * Removes the fragment found under the tag only when it is a different object than current.
     * This is an identity check, so a reused instance is kept.
     */
    private void removeRestoredFragment(FragmentTransaction transaction, String tag,
                                        Fragment current) {
        Fragment restored = fm.findFragmentByTag(tag);
        if (restored != null && restored != current) {
            transaction.remove(restored);
        }
    }

    /**
     * Keeps the activity flag and the progress fragment's canceled state in step; the fragment is
     * updated only when it exists.
     */
    public void setCancelledRequest(boolean cancelledRequest) {
        this.isCancelledRequest = cancelledRequest;
        if (searchSrsvrFragment != null) {
            searchSrsvrFragment.setCanceled(cancelledRequest);
        }

    }

    public boolean getCancelledRequest() {
        return isCancelledRequest;
    }

    /**
     * A null city comes from the home button: the UI is restored and the back stack popped, but
     * the city fields and preferences stay unchanged. The title is reset only when the bar already
     * has a title.
     */
    public void closeSearchFragment(City city) {
        hideKeyboard(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                actionBar.setTitle(getString(R.string.hotels_search));
                setDefIconToBar();
            }
        }
        switcherLayout.setVisibility(View.VISIBLE);
        toolbarTwoRowsLL.setVisibility(View.GONE);
        toolbarEditText.setVisibility(View.GONE);
        // Clears the toolbar search text so the next openSearchFragment starts empty.
        toolbarEditText.setText("");
        if (mapListViewFragment != null && city != null) {
            mapListViewFragment.setCityBtn(city.getName());
        }
        if (city != null) {
            setCityId(city.getCityId());
            setCityName(city.getName());
        }
        // Safe to call with null; saveCityToPref writes nothing in that case.
        saveCityToPref(city);
        fm.popBackStack();
    }

    private void saveCityToPref(City city) {
        if (city != null) {
            myPreferencesManager.saveStringPreferences(CITY_ID_PREF,
                    city.getCityId());
            myPreferencesManager.saveStringPreferences(CITY_NAME_PREF,
                    city.getName());
        }
    }

    /**
     * Null or empty counts are not persisted, so the preference keeps its previous value even
     * though setAdultCount already changed the field.
     */
    private void saveAdultsToPref(String adults) {
        if (adults != null && !adults.isEmpty()) {
            myPreferencesManager.saveStringPreferences(ADULTS_COUNT_PREF,
                    adults);
        }
    }

    private void saveKidsToPref(String kids) {
        if (kids != null && !kids.isEmpty()) {
            myPreferencesManager.saveStringPreferences(KIDS_COUNT_PREF,
                    kids);
        }
    }


    /**
     * The list is refreshed whether or not it is attached. The map is touched only when attached,
     * and then centered on the first hotel when the list is not empty.
     */
    public void refreshAllPossibleFragments() {
        Log.d(TAG, "refreshAllPossibleFragments");
        if (mapListViewFragment != null) {
            mapListViewFragment.refreshAdapter(getHotels());
        }
        if (myMapFragment != null && myMapFragment.isAdded()) {
            myMapFragment.refreshAllMarkers();
            if (getHotels().size() > 0) {
                myMapFragment.goToMarkerTest(getHotels().get(0));
            }
        }
    }

    /**
     * Reverses openSettingsFragment; the switcher is shown again only when the bar has a title.
     */
    public void closeSettingsFragment() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                actionBar.setTitle(getString(R.string.hotels_search));
                switcherLayout.setVisibility(View.VISIBLE);
            }
        }
        setDefIconToBar();
        fm.popBackStack();
    }

    /**
     * The search fragment is added on top of the container, not swapped in, and put on the back
     * stack so closeSearchFragment can pop it.
     */
    public void openSearchFragment() {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.map_fragment_container,
                searchFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        changeHomeIndicatorToClose();

        // In single-app mode, the city query is typed into the toolbar edit text instead of the
        // title area.
        if (searchFragment != null && isSingleApp) {
            searchFragment.setEditText(toolbarEditText);
        }
        if (isSingleApp) {
            toolbarTwoRowsLL.setVisibility(View.GONE);
            toolbarEditText.setVisibility(View.VISIBLE);
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getResources().getString(
                        R.string.select_city));
            }
        }
        switcherLayout.setVisibility(View.GONE);

        // requestFocus is evaluated first, so focus moves to the edit text in both modes; the
        // keyboard is shown only in single-app mode.
        if (toolbarEditText.requestFocus() && isSingleApp) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(toolbarEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Adds the progress fragment over the container with back-stack support, hides the switcher
     * and sets the back arrow, then starts the fragment's progress.
     */
    public void openSearchScrsvrFragment() {
        Log.d("test", "openSearchScrsvrFragment 1");
        hideSwitcher();
        setArrowToBar();
        Log.d("test", "openSearchScrsvrFragment 2");
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.map_fragment_container,
                searchSrsvrFragment);
        transaction.show(searchSrsvrFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        Log.d("test", "openSearchScrsvrFragment 3");
        searchSrsvrFragment.showProgress(25000);
    }

    /**
     * Acts only while the progress fragment is attached. When true (home button), the request is
     * marked cancelled and the list returns to its placeholder, header and toolbar title. When
     * false (from onSaveInstanceState), the list shows a new search and stops managing its header.
     * Either way, the list and switcher are shown.
     */
    public void closeSearchScrsvrFragment(boolean isAllowSetTitle) {
        if (searchSrsvrFragment != null && searchSrsvrFragment.isAdded()) {
            setDefIconToBar();
            if (searchSrsvrFragment != null && searchSrsvrFragment.isAdded()) {
                searchSrsvrFragment.restoreProgressBar();
            }
            fm.popBackStack();
            if (mapListViewFragment != null && mapListViewFragment.isAdded()) {
                if (isAllowSetTitle) {
                    setCancelledRequest(true);
                    mapListViewFragment.setCanManageHeaderView(true);
                    mapListViewFragment.scrollToTop();
                    mapListViewFragment.showPlaceHolder();
                    mapListViewFragment.showHeader();
                    setTitleOnToolbar();
                } else {
                    mapListViewFragment.showNewSearch();
                    mapListViewFragment.setCanManageHeaderView(false);
                }
                mapListViewFragment.showListView();
            }
            showSwitcher();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Overlays are closed before super saves state, so their back-stack entries are popped
        // first. currentHotel is stored before the detail screen is closed, and restoreFragments
        // reopens it.
        if (searchSrsvrFragment != null && searchSrsvrFragment.isAdded()) {
            closeSearchScrsvrFragment(false);
        }
        if (currentHotel != null) {
            outState.putSerializable("current_hotel", currentHotel);
        }
        if (hotelDetailFragment.isAdded()) {
            closeHotelDetailFragment();
        }
        super.onSaveInstanceState(outState);
    }

    public void hideActionBar() {
        // Alpha 0 hides the toolbar visually, but it keeps its layout space.
        toolbar.setAlpha(0);
    }

    /**
     * A fully transparent color drawable: setBackground needs API 16 (Jelly Bean), and older
     * versions use setBackgroundDrawable.
     */
    public void hideActionBarBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new ColorDrawable(Color
                    .argb(0, 255, 128, 128)));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(Color
                    .argb(0, 255, 128, 128)));
        }
    }

    /**
     * Restores the opaque toolbar color that hideActionBarBackground removed.
     */
    public void showActionBarBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new ColorDrawable(titleColor));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(titleColor));
        }
    }

    public void showAllMarkersOnMap() {
        if (myMapFragment != null && myMapFragment.isAdded()) {
            myMapFragment.showAllMarkersOnMap();
        }
    }

    public void showActionBar() {
        toolbar.setAlpha(1);
    }

    /**
     * Undoes what onHotelClick changed: title, home icon, list header, switcher, toolbar alpha and
     * background. It then pops the detail entry.
     */
    @Override
    public void closeHotelDetailFragment() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                actionBar.setTitle(getString(R.string.hotels_search));
            }
        }
        setDefIconToBar();
        mapListViewFragment.showHeader();
        switcherLayout.setVisibility(View.VISIBLE);
        showActionBar();
        showActionBarBackground();
        fm.popBackStack();
    }


    /**
     * The home button closes the first attached overlay, in this order: calendar, detail,
     * settings, search, progress. With none open, it opens the drawer in single-app mode or
     * finishes the activity, and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "Home !!!");
                if (calendarFragment.isAdded()) {
                    // Null dates tell closeCalendar to discard the selection and only pop the
                    // calendar.
                    closeCalendar(null, null);
                    return true;
                } else if (hotelDetailFragment.isAdded()) {
                    closeHotelDetailFragment();
                    return true;
                } else if (settingsFragment.isAdded()) {
                    closeSettingsFragment();
                    return true;
                } else if (searchFragment.isAdded()) {
                    closeSearchFragment(null);
                    return true;
                } else if (searchSrsvrFragment.isAdded()) {
                    closeSearchScrsvrFragment(true);
                    return true;
                } else {
                    if (isSingleApp)
                        mDrawer.openDrawer(Gravity.LEFT);
                    else
                        finish();
                }
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the detail arguments from the current search state; fromDate and toDate must be
     * non-null because getTime is called on them. Both branches post two runnables after
     * ANIMATION_DURATION and then add the fragment. Only the list path passes the list's bitmap
     * and uses updateHeader, while the map path uses updateHeaderFroMapView.
     */
    public void onHotelClick(Hotel hotel, boolean isFromGoogleMap) {
        currentHotel = hotel;
        changeHomeIndicatorToClose();
        toolbar.setTitle("");
        hideActionBarBackground();
        switcherLayout.setVisibility(View.GONE);
        // getHeight returns 0 if the toolbar has not been laid out yet, for example during
        // onCreate after recreation.
        final int placeHolderHeight = (int) getResources().getDimension(R.dimen.dp200);
        final int toolbarHeight = toolbar.getHeight();
        Bundle b = new Bundle();
        b.putSerializable("hotel", hotel);
        b.putInt("placeHolderHeight", placeHolderHeight);
        b.putBoolean("isFromGoogleMap", isFromGoogleMap);
        b.putString("currency", getCurrency());
        b.putInt("titleColor", titleColor);
        b.putInt("toolbarHeight", toolbarHeight);
        b.putString("adultCount", adultCount);
        b.putString("kidCount", kidCount);
        b.putLong("toDate", toDate.getTime());
        b.putLong("fromDate", fromDate.getTime());

        hotelDetailFragment.setArguments(b);
        if (!isFromGoogleMap) {
            // The list fragment supplies the drawable shown in the detail header, so this path
            // needs mapListViewFragment to exist.
            hotelDetailFragment.setBitmapDrawable(mapListViewFragment.getBitmapDrawable());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hotelDetailFragment.updateHeader();

                }
            }, ANIMATION_DURATION);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionBar();
                }
            }, ANIMATION_DURATION);
            openDetailFragment();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hotelDetailFragment.updateHeaderFroMapView();

                }
            }, ANIMATION_DURATION);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionBar();
                }
            }, ANIMATION_DURATION);
            openDetailFragment();
        }

    }

    /**
     * When nothing has focus, a new View is created so there is still a View to take a window
     * token from.
     */
    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Tries the store app's market URI first; if no activity can handle it,
     * ActivityNotFoundException leads to the web page URL.
     */
    public void openAppInStore(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }

    /**
     * Empty ids are ignored, so the previous city stays. A null argument throws
     * NullPointerException from isEmpty.
     */
    public void setCityId(String cityId) {
        if (!cityId.isEmpty()) {
            this.cityId = cityId;
        }
    }

    /**
     * The field is always updated, even to null or empty; only the preference write is skipped for
     * those values.
     */
    public void setAdultCount(String adultCount) {
        this.adultCount = adultCount;
        saveAdultsToPref(adultCount);
    }

    public void setKidCount(String kidCount) {
        this.kidCount = kidCount;
        saveKidsToPref(kidCount);
    }

    /**
     * Same rule as setCityId: empty names keep the old value, and null throws.
     */
    public void setCityName(String cityName) {
        if (!cityName.isEmpty()) {
            this.cityName = cityName;
        }
    }
    /**
     * Switches the base view according to mapTrigger: "online_map" shows the map, "list" the list,
     * "offline_map" delegates to openFilter, and "search" shows the progress fragment. Each branch
     * hides the other three base fragments. Any other value changes nothing.
     */
    @Override
    public void replaceFragment() {
        Log.d("HotelSuperActivity", "mapTrigger = " + mapTrigger);
        FragmentTransaction transaction = fm.beginTransaction();
        if (mapTrigger.equals("online_map")) {
            allocateMapButton();
            transaction.show(myMapFragment);
            transaction.hide(searchSrsvrFragment);
            transaction.hide(mapListViewFragment);
            transaction.hide(filterFragment);
            transaction.commitAllowingStateLoss();

        } else if (mapTrigger.equals("list")) {
            allocateListButton();
            transaction.show(mapListViewFragment);
            transaction.hide(searchSrsvrFragment);
            transaction.hide(filterFragment);
            transaction.hide(myMapFragment);
            transaction.commitAllowingStateLoss();

        } else if (mapTrigger.equals("offline_map")) {
            openFilter();

        } else if (mapTrigger.equals("search")) {
            transaction.show(searchSrsvrFragment);
            transaction.hide(filterFragment);
            transaction.hide(myMapFragment);
            transaction.hide(mapListViewFragment);
            transaction.commitAllowingStateLoss();

        }

    }

    @Override
    public void openList() {
        // Sets the trigger before replaceFragment reads it.
        mapTrigger = "list";
        replaceFragment();
    }

    /**
     * The isAdded check keeps the detail fragment from being added twice, for example after two
     * quick clicks. The fade animation applies to this add and to its pop.
     */
    protected void openDetailFragment() {
        if (!hotelDetailFragment.isAdded()) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.add(R.id.map_fragment_container,
                    hotelDetailFragment);
            transaction
                    .addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void startNewSearch() {
        // Delegates to the list fragment, which owns the new-search UI.
        if (mapListViewFragment != null) {
            mapListViewFragment.startNewSearch();
        }
    }

    /**
     * Shows the filter and hides the other base fragments. addRangeBar is called right after
     * commitAllowingStateLoss, and that commit is scheduled rather than run immediately, so the
     * range bar gets the current absolute price bounds before the show takes effect.
     */
    private void openFilter() {
        allocateOfflineMapButton();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.show(filterFragment);
        transaction.hide(searchSrsvrFragment);
        transaction.hide(mapListViewFragment);
        transaction.hide(myMapFragment);
        transaction.commitAllowingStateLoss();
        filterFragment.addRangeBar(absoluteMinPrice, absoluteMaxPrice);
    }

    /**
     * Dates and the title are handled only when the toolbar title equals the calendar string,
     * which openCalendarFragment sets. Dates are saved only when both are non-null; for example,
     * the home button passes nulls and nothing is stored. The back stack is popped in every case.
     */
    public void closeCalendar(Date startDate, Date endDate) {
        Log.d("Fragment", "closeCalendar");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                if (actionBar.getTitle().equals(getString(R.string.calendar))) {
                    setDefIconToBar();
                    actionBar.setTitle(getString(R.string.hotels_search));
                    switcherLayout.setVisibility(View.VISIBLE);

                    if (startDate != null && endDate != null) {
                        myPreferencesManager.saveLongPreferences(
                                START_DATE_PREF, startDate.getTime());
                        myPreferencesManager.saveLongPreferences(END_DATE_PREF,
                                endDate.getTime());
                        setNewDates(startDate, endDate);

                        if (mapListViewFragment != null) {
                            mapListViewFragment.setDatesToButton(startDate,
                                    endDate);
                        }
                    }
                }
            }
        }
        fm.popBackStack();
    }

    /**
     * No null checks; onHotelClick and startSearch later read both dates.
     */
    public void setNewDates(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Shown by every overlay opener, so the home button reads as close; setDefIconToBar restores
     * it.
     */
    public void changeHomeIndicatorToClose() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    /**
     * Opens settings as a back-stack overlay titled with the currency string, and hides the
     * two-row toolbar and the switcher.
     */
    public void openSettingsFragment() {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.map_fragment_container,
                settingsFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        changeHomeIndicatorToClose();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toolbarTwoRowsLL.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.currency));
        }
        switcherLayout.setVisibility(View.GONE);
    }

    /**
     * Reuses the calendarFragment built in initFragments; closeCalendar depends on the title set
     * here.
     */
    public void openCalendarFragment() {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.map_fragment_container,
                calendarFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        changeHomeIndicatorToClose();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.calendar));
        }
        switcherLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the cancel flag first, so a new request is not seen as cancelled. The currency is
     * pushed only to attached fragments, the filter and its prices are reset, and then the request
     * string built from the current fields is run by GetGsonTask in the HotelsMapActivity state.
     */
    public void startSearch() {
        setCancelledRequest(false);
        setDatesAndCityToBar(fromDate, toDate, cityName);
        String currency = getCurrency();
        if (mapListViewFragment != null && mapListViewFragment.isAdded()) {
            mapListViewFragment.setCurrency(currency);
        }
        if (myMapFragment != null && myMapFragment.isAdded()) {
            myMapFragment.setCurrency(currency);
        }
        if (filterFragment != null) {
            filterFragment.resetFilter();
            filterFragment.resetPrices();
        }
        String s = hotelsHelper.generateRequest(fromDate, toDate, currency,
                cityId, adultCount, kidCount);
        GetGsonTask getTask = new GetGsonTask(
                FragmentHelperActivity.this,
                GetGsonTask.States.HotelsMapActivity);
        getTask.execute(s);
    }


    /**
     * True for null or the empty string; the empty string is the initial value of cityName.
     */
    public boolean isCityNameEmpty() {
        Log.d(TAG, "cityName = " + cityName);
        return (cityName == null || cityName.equals(""));
    }


    public void hideSwitcher() {
        switcherLayout.setVisibility(View.GONE);
    }

    public void showSwitcher() {
        switcherLayout.setVisibility(View.VISIBLE);
    }

    public void hideListHeader() {
        if (mapListViewFragment != null) {
            mapListViewFragment.hideHeader();
        }
    }

    public void hidePlaceHolder() {
        if (mapListViewFragment != null) {
            mapListViewFragment.hidePlaceHolder();
        }
    }

    public boolean isInternetAvailable() {
        return helper.isInternetAvailable();
    }

    /**
     * Assigned before show so the OK action can dismiss this same Snackbar.
     */
    public void showNoInternetSnack() {
        snackbar = Snackbar.make(mapMain,
                getString(R.string.no_internet_connection),
                Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Sets the sort mode on Hotel, then sorts the hotel list in place by its natural order and
     * refreshes the adapter. Nothing is sorted when the list fragment is null.
     */
    public void applySort(int sortType) {
        if (mapListViewFragment != null) {
            Hotel.setSort(sortType);
            Collections.sort(getHotels());
            mapListViewFragment.refreshAdapter(getHotels());
        }
    }

    /**
     * Operations the activity offers its fragments: opening and closing overlays, setting search
     * parameters, starting a search and refreshing results.
     */
    public interface OnActionListener {
        void closeSearchFragment(City city);

        void closeSettingsFragment();

        int getToolbarHeight();

        void hideActionBar();

        void hideListHeader();

        boolean isInternetAvailable();

        void onHotelClick(Hotel hotel, boolean isFromGoogleMap);

        void openAppInStore(String str);

        void openCalendarFragment();

        void openList();

        void openSearchFragment();


        void hidePlaceHolder();

        void setAdultCount(String adultCount);


        void closeSearchScrsvrFragment(boolean isAllowSetTitle);


        void setCityName(String s);

        void setKidCount(String kidCount);

        void setCityId(final String id);

        void hideSwitcher();

        void startSearch();

        void openSearchScrsvrFragment();

        void openSettingsFragment();

        void setTitleOnToolbar();

        void setNewDates(Date fromDate2, Date toDate2);

        void refreshAllPossibleFragments();

        void showNoInternetSnack();

        boolean isCityNameEmpty();

    }
}
