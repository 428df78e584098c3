/*
 * Hotel list screen with a collapsible search header. The header picks city, dates and guest
 * counts and pushes each choice to the hosting activity through
 * FragmentHelperActivity.OnActionListener, which also runs the search. onCreateView builds the
 * list with a placeholder header row, wires the header through setUpHeader, and then
 * restoreSavedData replaces the defaults with values kept in MyPreferencesManager. The activity
 * later feeds results back through refreshAdapter and switches views with the show and hide
 * methods. One ListViewListener, kept across view recreations, is the list's scroll listener and
 * receives the header views; isCanManageHeader gates showHeader and is mirrored into it.
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrotro.hotels.City;
import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.ListViewListener;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.evrotro.hotels.R;
import com.evrotro.hotels.activities.FragmentHelperActivity;
import com.evrotro.hotels.activities.HotelsMapActivity;
import com.evrotro.hotels.adapters.HotelsAdapter;
import com.evrotro.hotels.views.HotelListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ListFragment extends Fragment {

    static final String TAG = "HotelListFragment";
    /**
     * Currency string handed to the adapter on every refreshAdapter call; it stays empty until
     * setCurrency is called.
     */
    String currency = "";
    private HotelsAdapter markersAdapter;
    private HotelListView listView;
    private Spinner adultsSpinner;
    private Spinner kidsSpinner;
    protected View view;
    Button datesBtn;
    /**
     * Tint read from the "main_color" argument in onCreateView, before the adapter and header are
     * built; it stays 0 when no arguments are given.
     */
    int titleColor;
    FragmentHelperActivity.OnActionListener onFragmentManager;
    private View placeHolderHeaderView = null;
    private ListViewListener listViewListener;
    /**
     * Starts true; while false, showHeader does nothing. setCanManageHeaderView keeps it in step
     * with the listener.
     */
    private boolean isCanManageHeader = true;
    Button newSearchBtn;
    private Button selectCityBtn;
    Button sortBtn;
    int densityDpi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnActionListener; any other context ends here with
            // a rethrown ClassCastException.
            onFragmentManager = (FragmentHelperActivity.OnActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
        // Runs only if a listener already exists, for example when the fragment is attached again
        // after onCreateView created one; otherwise the header height and density are not passed
        // on here.
        if (listViewListener != null) {
            int headerHeightDp = 400;
            // Converts 400dp to pixels using the screen density; at density 2.0 this is 800 px.
            int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerHeightDp, getContext().getResources().getDisplayMetrics());
            listViewListener.setHeaderHeight(headerHeight);
            densityDpi = getResources().getDisplayMetrics().densityDpi;
            listViewListener.setDensityDpi(densityDpi);
        }
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BitmapDrawable getBitmapDrawable() {
        if (listView != null) {
            return listView.getBitmapDrawable();
        }
        return null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setHasOptionsMenu(true);
        // The view field outlives the destroyed view, so the earlier view is pulled out of its old
        // parent before a new one is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // Keeps one listener across view recreations. setUpHeader below dereferences it, so it
        // must exist before that call.
        if (listViewListener == null) {
            createListener();
        }
        view = inflater.inflate(R.layout.hotel_list, container, false);
        listView = (HotelListView) view.findViewById(R.id.hotel_list_lv);
        Bundle args = getArguments();
        if (args != null) {
            titleColor = args.getInt("main_color");
        }
        // The adapter starts with an empty list and is filled only through refreshAdapter.
        markersAdapter = new HotelsAdapter(getActivity(), new ArrayList<Hotel>(), titleColor, onFragmentManager, listView);
        float nativeAdWidth = getActivity().getResources().getDimension(R.dimen.native_width);
        float nativeAdHeight = getActivity().getResources().getDimension(R.dimen.native_height_small);

        // Placeholder row at the top of the list; showPlaceHolder and hidePlaceHolder toggle only
        // its inner view.
        placeHolderHeaderView = inflater.inflate(R.layout.hotel_placeholder, listView, false);
        listView.addHeaderView(placeHolderHeaderView);
        listView.setAdapter(markersAdapter);
        listView.setOnScrollListener(listViewListener);

        sortBtn = (Button) view.findViewById(R.id.hotel_list_sort);
        newSearchBtn = (Button) view.findViewById(R.id.hotel_list_new_search);
        if (newSearchBtn != null) {
            // MULTIPLY blends the theme color into the button's existing background drawable.
            newSearchBtn.getBackground().setColorFilter(titleColor, PorterDuff.Mode.MULTIPLY);
            newSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNewSearch();
                }
            });
        }
        // setUpHeader must run before restoreSavedData. restoreSavedData sets selections on the
        // spinners that setUpHeader assigns, and it overwrites the default dates that setUpHeader
        // sends.
        setUpHeader(view);
        restoreSavedData();
        return view;
    }

    public void startNewSearch() {
        // Header management is switched on first because showHeader below does nothing while it is
        // off.
        setCanManageHeaderView(true);
        hideNewSearch();
        scrollToTop();
        showPlaceHolder();
        showHeader();
        onFragmentManager.setTitleOnToolbar();
    }

    /**
     * Reapplies the last search from preferences. Guest counts set the spinner positions. The
     * saved city, or else a default from the cached city list, names the city button and goes to
     * the activity. Saved dates are used only if the start lies in the future.
     */
    private void restoreSavedData() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(getActivity());
        String cityName = myPreferencesManager.loadStringPreferences("city_name_pref");
        String cityId = myPreferencesManager.loadStringPreferences("city_id_pref");

        String adultsCount = myPreferencesManager.loadStringPreferences("adults_count_pref");
        String kidsCount = myPreferencesManager.loadStringPreferences("kids_count_pref");
        int adultsPosition = getAdultsPosition(adultsCount);
        adultsSpinner.setSelection(adultsPosition);
        int kidsPosition = getKidsPosition(kidsCount);
        kidsSpinner.setSelection(kidsPosition);
        // cities
        City tmpCity;
        // The saved city is rebuilt only when both the stored id and the name are non-empty;
        // otherwise getDefCity picks one from the cached list, and that can return null.
        if (!cityName.isEmpty() && !cityId.isEmpty()) {
            tmpCity = new City(cityId, cityName, "", 0);
        } else {
            tmpCity = getDefCity(myPreferencesManager);
        }

        if (tmpCity != null) {
            setCityBtn(tmpCity.getName());
            onFragmentManager.setCityId(tmpCity.getCityId());
            onFragmentManager.setCityName(tmpCity.getName());
        }

        onFragmentManager.setAdultCount(adultsCount);
        onFragmentManager.setKidCount(kidsCount);
        onFragmentManager.setCityName(cityName);

        long safeDate = myPreferencesManager.loadLongPreferences("start_date_pref");
        long safeDates = myPreferencesManager.loadLongPreferences("end_date_pref");
        Calendar cal = Calendar.getInstance();
        long dateNow = cal.getTimeInMillis();
        // A saved start at or before the current moment falls back to tomorrow through the day
        // after, keeping the current clock time. If it is now 14:00 on day D, the range runs from
        // D+1 at 14:00 to D+2 at 14:00.
        if (safeDate > dateNow) {
            Date startDate = new Date(safeDate);
            Date endDate = new Date(safeDates);
            onFragmentManager.setNewDates(startDate, endDate);
            setDatesToButton(startDate, endDate);
        } else {
            cal.add(Calendar.DATE, 1);
            Date startDate = cal.getTime();
            cal.add(Calendar.DATE, 1);
            Date endDate = cal.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM, yy", Locale.getDefault());
            onFragmentManager.setNewDates(startDate, endDate);
            setDatesToButton(startDate, endDate);
        }
    }

    public void hidePlaceHolder() {
        // Hides only the inner view with GONE, so the header row itself stays in the list.
        if (placeHolderHeaderView != null)
            placeHolderHeaderView.findViewById(R.id.hotel_placeholder_inside).setVisibility(View.GONE);
    }

    public void showPlaceHolder() {
        if (placeHolderHeaderView != null)
            placeHolderHeaderView.findViewById(R.id.hotel_placeholder_inside).setVisibility(View.VISIBLE);
    }

    public void showSortBtn() {
        sortBtn.setVisibility(View.VISIBLE);
    }

    public void hideSortBtn() {
        // INVISIBLE, unlike GONE, keeps the button's space in the layout.
        sortBtn.setVisibility(View.INVISIBLE);
    }

    public void setCityBtn(String city) {
        // An empty name is ignored, so the button keeps its current text.
        if (selectCityBtn != null && !city.isEmpty()) {
            selectCityBtn.setText(city);
        }
    }

    /**
     * Parses the cached "hotel_cities_array" JSON array of objects. A missing id or name becomes
     * an empty string, and a missing count becomes 0.
     */
    private City getDefCity(MyPreferencesManager myPreferencesManager) {
        String cities = myPreferencesManager.loadStringPreferences("hotel_cities_array");
        ArrayList<City> citiesData = new ArrayList<>();
        if (cities != null && !cities.isEmpty()) {
            JsonArray jsonElements = new JsonParser().parse(cities).getAsJsonArray();
            for (int i = 0; i < jsonElements.size(); i++) {
                JsonObject city = jsonElements.get(i).getAsJsonObject();
                JsonElement idJO = city.get("id");
                String id = "";
                if (idJO != null) {
                    id = idJO.getAsString();
                }
                JsonElement nameJO = city.get("name");
                String name = "";
                if (nameJO != null) {
                    name = nameJO.getAsString();
                }
                JsonElement countJE = city.get("count");
                int count = 0;
                if (countJE != null) {
                    count = countJE.getAsInt();
                }
                citiesData.add(new City(id, name, "", count));
            }
        }
        City city;
        // Sorts by the reverse of City's natural ordering and returns the first element, which is
        // the city that ordering ranks highest. An absent or empty cache gives null.
        Collections.sort(citiesData, Collections.reverseOrder());
        if (citiesData.size() > 0)
            city = citiesData.get(0);
        else city = null;
        return city;
    }

    /**
     * Finds the index of the stored adult count within R.array.one_four, the same array behind
     * adultsSpinner. When no entry equals the stored value, the result is 1, which is the
     * spinner's default selection in setUpHeader. A match at the third entry gives 2.
     */
    private int getAdultsPosition(String adultsCount) {
        int position = 1;
        String[] data = getResources().getStringArray(R.array.one_four);
        for (int i = 0; i < data.length; i++) {
            if (data[i].equals(adultsCount)) {
                position = i;
                break;
            } else position = 1;
        }
        return position;
    }

    /**
     * Same lookup against R.array.zero_three for kidsSpinner; with no match it returns 0, which is
     * the kids default.
     */
    private int getKidsPosition(String adultsCount) {
        int position = 0;
        String[] data = getResources().getStringArray(R.array.zero_three);
        for (int i = 0; i < data.length; i++) {
            if (data[i].equals(adultsCount)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private void setUpHeader(View view) {
        int toolbarHeightDp = 48;
        // Converts 48dp to pixels and adds the activity's toolbar height to get the top padding.
        // At density 2.0, with a reported toolbar of 112 px, the padding is 112 + 96 = 208 px.
        int toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toolbarHeightDp, getContext().getResources().getDisplayMetrics());
        LinearLayout headerContainer = (LinearLayout) view.findViewById(R.id.hotel_header_container);
        int topPadding = onFragmentManager.getToolbarHeight() + toolbarHeight;
        headerContainer.setPadding(0, topPadding, 0, 0);
        LinearLayout headerRow1 = (LinearLayout) view.findViewById(R.id.hotel_header_row1);
        FrameLayout headerSeparator1 = (FrameLayout) view.findViewById(R.id.hotel_header_separator1);
        ImageView locationIcon = (ImageView) view.findViewById(R.id.hotel_header_location_icon);
        locationIcon.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
        selectCityBtn = (Button) view.findViewById(R.id.hotel_header_select_city);
        selectCityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFragmentManager.openSearchFragment();
            }
        });
        LinearLayout headerRow2 = (LinearLayout) view.findViewById(R.id.hotel_header_row2);
        FrameLayout headerSeparator2 = (FrameLayout) view.findViewById(R.id.hotel_header_separator2);
        ImageView calendarIcon = (ImageView) view.findViewById(R.id.hotel_header_calendar_icon);
        calendarIcon.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
        ImageView personIcon = (ImageView) view.findViewById(R.id.hotel_header_people);
        personIcon.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
        LinearLayout headerRow3 = (LinearLayout) view.findViewById(R.id.hotel_header_row3);
        adultsSpinner = (Spinner) view.findViewById(R.id.hotel_header_adults);
        ArrayAdapter<CharSequence> adapterAdults = ArrayAdapter.createFromResource(
                getActivity(), R.array.one_four, R.layout.hotel_spinner);
        adapterAdults.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adultsSpinner.setAdapter(adapterAdults);
        adultsSpinner.setSelection(1);
        final String[] adultArray = getResources().getStringArray(R.array.one_four);
        // The position indexes the same resource array that fills the adapter, so the string sent
        // to the activity is the one the spinner shows.
        adultsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedAdult = adultArray[position];
                onFragmentManager.setAdultCount(selectedAdult);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        kidsSpinner = (Spinner) view.findViewById(R.id.hotel_header_kids);
        ArrayAdapter<CharSequence> adapter2One_Ten = ArrayAdapter.createFromResource(
                getActivity(), R.array.zero_three, R.layout.hotel_spinner);
        adapter2One_Ten.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kidsSpinner.setAdapter(adapter2One_Ten);
        kidsSpinner.setSelection(0);
        final String[] kidArray = getResources().getStringArray(R.array.zero_three);
        kidsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedKid = kidArray[position];
                onFragmentManager.setKidCount(selectedKid);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        datesBtn = (Button) view.findViewById(R.id.hotel_header_dates);
        datesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFragmentManager.openCalendarFragment();
            }
        });
        // set default dates
        Calendar cal = Calendar.getInstance();
        // The default stay runs from tomorrow to the day after; restoreSavedData may replace it
        // right after this.
        cal.add(Calendar.DATE, 1);
        Date startDate = cal.getTime();
        cal.add(Calendar.DATE, 1);
        Date endDate = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM, yy", Locale.getDefault());
        if (datesBtn != null) {
            datesBtn.setText(String.format("%s - %s", sdf.format(startDate), sdf.format(endDate)));
        }
        onFragmentManager.setNewDates(startDate, endDate);

        Button searchBtn = (Button) view.findViewById(R.id.hotel_header_search);
        Bundle args = getArguments();
        // Without arguments the tint color is 0.
        int searchButtonColor = args != null ? args.getInt("search_button_color") : 0;
        searchBtn.getBackground().setColorFilter(searchButtonColor, PorterDuff.Mode.MULTIPLY);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first, then whether the activity has a city. Without a
                // city, the city picker opens instead of a search.
                if (!onFragmentManager.isInternetAvailable()) {
                    onFragmentManager.showNoInternetSnack();
                } else if (!onFragmentManager.isCityNameEmpty()) {
                    // The list, header and placeholder are hidden before the search starts;
                    // showListView, showHeader and showPlaceHolder bring them back.
                    hideListView();
                    hideHeader();
                    hidePlaceHolder();
                    onFragmentManager.startSearch();
                    onFragmentManager.openSearchScrsvrFragment();
                } else {
                    onFragmentManager.openSearchFragment();
                }
            }
        });

        // Gives the scroll listener that onCreateView set on the list the views it acts on. A
        // listener made later by createListener has none of them until setUpHeader runs again.
        listViewListener.setSearchButton(searchBtn);
        listViewListener.setRow1(headerRow1);
        listViewListener.setRow2(headerRow2);
        listViewListener.setRow3(headerRow3);
        listViewListener.setSeparator1(headerSeparator1);
        listViewListener.setSeparator2(headerSeparator2);
    }

    /**
     * Uses the same "d MMM, yy" pattern as the defaults, in the device locale. It does nothing
     * until onCreateView has found datesBtn.
     */
    public void setDatesToButton(Date startDate, Date endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM, yy", Locale.getDefault());
        if (datesBtn != null) {
            datesBtn.setText(String.format("%s - %s", sdf.format(startDate), sdf.format(endDate)));
        }
    }

    public void createListener() {
        // Replaces any earlier listener. The new one gets header views only in setUpHeader, and
        // height and density only in onAttach.
        listViewListener = new ListViewListener();

    }

    public void setCanManageHeaderView(boolean isCanManageHeader) {
        this.isCanManageHeader = isCanManageHeader;
        if (listViewListener != null) {
            // Mirrors the flag into the listener when one exists, so both sides agree.
            listViewListener.setCanManageHeader(isCanManageHeader);
        }
    }

    public void showNewSearch() {
        if (newSearchBtn != null)
            newSearchBtn.setVisibility(View.VISIBLE);
    }

    private void hideNewSearch() {
        // INVISIBLE keeps the button's space in the layout, so nothing shifts.
        if (newSearchBtn != null)
            newSearchBtn.setVisibility(View.INVISIBLE);
    }

    public void hideListView() {
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }

    public void scrollToTop() {
        // Selects the first adapter position, bringing the list back to its top.
        if (listView != null)
            listView.setSelection(0);
    }

    public void hideHeader() {
        if (view != null) {
            view.findViewById(R.id.hotel_header_container).setVisibility(View.GONE);
        }
    }

    public void showHeader() {
        // Unlike hideHeader, showing the header depends on isCanManageHeader.
        if (view != null && isCanManageHeader) {
            view.findViewById(R.id.hotel_header_container).setVisibility(View.VISIBLE);
        }
    }

    public void showListView() {
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshAdapter(ArrayList<Hotel> hotels) {
        // Does nothing until onCreateView has built the adapter, or when the list is null. The
        // currency is set before the refresh so the new rows use it.
        if (markersAdapter != null && hotels != null) {
            Log.d(TAG, "hotels.size(): " + hotels.size());
            updateTotalHotels(hotels.size());
            markersAdapter.setCurrency(currency);
            markersAdapter.refreshListView(hotels);
        }
    }

    /**
     * Uses view directly, so it relies on onCreateView having run; 25 hotels give "Hotels (25):".
     */
    private void updateTotalHotels(int hotels) {
        ((TextView) view.findViewById(R.id.hotel_header_total_hotels)).setText(String.format("Hotels (%d):", hotels));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "on detach");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        FragmentActivity fragmentActivity = getActivity();
        // Sorting applies only when the host is HotelsMapActivity; any other host, and any
        // unmatched item, returns false. Codes passed on: price 0, popularity 1, distance 2, score
        // 3.
        if (fragmentActivity instanceof HotelsMapActivity) {
            HotelsMapActivity activity = (HotelsMapActivity) fragmentActivity;
            int id = item.getItemId();

            if (id == R.id.hotels_sort_by_price) {
                activity.applySort(0);
                return true;
            }
            if (id == R.id.hotels_sort_by_distance) {
                activity.applySort(2);
                return true;
            }
            if (id == R.id.hotels_sort_by_score) {
                activity.applySort(3);
                return true;
            }
            if (id == R.id.hotels_sort_by_popularity) {
                activity.applySort(1);
                return true;
            }
            if (id == R.id.hotels_menu_settings) {
                onFragmentManager.openSettingsFragment();
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu2, MenuInflater inflater) {
        // A hidden fragment leaves the menu alone; a visible one clears whatever is there and
        // inflates R.menu.hotels.
        if (!isHidden()) {
            menu2.clear();
            inflater.inflate(R.menu.hotels, menu2);
        }
    }
}
