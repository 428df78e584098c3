/*
 * Starts HotelActivity with a database name, table name and colour in the intent, then exercises
 * the parts that need no network: the header (city, dates, guests), the settings overlay, and back
 * and home navigation. Results are read from the activity's fields, from whether its fragments are
 * added, and from the default SharedPreferences the screen writes on each choice. The static
 * helpers start, idle, pref and click are shared with HotelSearchTest, which needs the same
 * start-up. Every action is followed by idling the main looper, so fragment transactions and
 * posted work have run before the asserts.
 */
package com.evrotro.hotels.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.beldario.cityguides.activities.HotelActivity;
import com.evrotro.hotels.R;
import com.evrotro.hotels.fragments.CalendarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;
import java.util.Date;

/**
 * The hotel search screen as the guide's main screen starts it, on its jobs that need no web.
 */
@RunWith(RobolectricTestRunner.class)
public class HotelActivityTest {

    /** Starts HotelActivity with the extras MainActivity.openHotelSearch sends. */
    static HotelsMapActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelActivity.class)
                .putExtra("db_name", "main7.sqlite")
                .putExtra("table_name", "hotels")
                .putExtra("main_color", Color.BLUE);
        // The HotelActivity is returned as a HotelsMapActivity, so it is a subtype of that class.
        HotelActivity activity = Robolectric.buildActivity(HotelActivity.class, intent).setup().get();
        // Runs the work posted during setup before any caller inspects the screen.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String pref(String key) {
        // Appending "" turns a missing key into the string "null" and any stored type into text,
        // so a stored long date compares as a string.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getAll().get(key) + "";
    }

    static void click(HotelsMapActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void pickCityFromTheGuidesCities() {
        // The guide's start-up leaves its hotel cities in this preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hotel_cities_array",
                        "[{\"id\":\"12196\",\"name\":\"Saint Petersburg\",\"count\":2},{\"id\":\"99\",\"name\":\"Pushkin\",\"count\":1}]")
                .commit();
        HotelsMapActivity activity = start();
        // The city with most hotels is taken at once.
        assertEquals("Saint Petersburg", ((Button) activity.findViewById(R.id.hotel_header_select_city)).getText());
        click(activity, R.id.hotel_header_select_city);
        assertEquals(activity.getString(R.string.select_city), activity.getSupportActionBar().getTitle());
        ListView cities = (ListView) activity.findViewById(R.id.hotel_search_lv);
        // The list is not attached to a laid-out window, so it is measured and given a 480 by 800
        // frame by hand before the item click.
        cities.measure(0, 0);
        cities.layout(0, 0, 480, 800);
        // Position 1 lands on Pushkin (id 99), which is second both in the stored array and by
        // hotel count.
        cities.performItemClick(null, 1, 1);
        idle();
        assertEquals("99", pref("city_id_pref"));
        assertEquals("Pushkin", ((Button) activity.findViewById(R.id.hotel_header_select_city)).getText());
        // Choosing a city also closes the search overlay that the header button opened.
        assertFalse(activity.searchFragment.isAdded());
    }

    @Test
    public void pickDatesInTheCalendar() {
        HotelsMapActivity activity = start();
        click(activity, R.id.hotel_header_dates);
        CalendarFragment calendar = activity.calendarFragment;
        assertTrue(calendar.isAdded());
        Calendar cal = Calendar.getInstance();
        // The dates are built from today so they always lie in the future: from is 10 days ahead,
        // to is 3 days after that.
        cal.add(Calendar.DATE, 10);
        Date from = cal.getTime();
        cal.add(Calendar.DATE, 3);
        Date to = cal.getTime();
        // A later day first, then an earlier one: the stay starts over from the earlier day.
        calendar.getCaldroidListener().onSelectDate(to, null);
        calendar.getCaldroidListener().onSelectDate(from, null);
        // After "to" and then "from", only the start of the stay is set, so the calendar stays
        // open for an end date.
        assertTrue(calendar.isAdded());
        calendar.getCaldroidListener().onSelectDate(to, null);
        idle();
        assertFalse(calendar.isAdded());
        // Both dates are stored as epoch milliseconds in string form.
        assertEquals(String.valueOf(from.getTime()), pref("start_date_pref"));
        assertEquals(String.valueOf(to.getTime()), pref("end_date_pref"));
        assertEquals(to, activity.toDate);
    }

    @Test
    public void setGuests() {
        HotelsMapActivity activity = start();
        ((Spinner) activity.findViewById(R.id.hotel_header_adults)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.hotel_header_kids)).setSelection(2);
        // Spinner selections are delivered through posted callbacks, so the looper runs before the
        // values are read.
        idle();
        // Adults position 3 reads back as "4" while kids position 2 reads back as "2", so the
        // adults list starts at one and the kids list starts at zero.
        assertEquals("4", activity.adultCount);
        assertEquals("2", pref("kids_count_pref"));
    }

    @Test
    public void chooseCurrency() {
        HotelsMapActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.hotels_menu_settings);
        idle();
        assertTrue(activity.settingsFragment.isAdded());
        ListView currencies = (ListView) activity.findViewById(R.id.hotel_settings_lv);
        // Item 8 of the currency list is GBP; reordering that list breaks this index.
        currencies.performItemClick(null, 8, 8);
        idle();
        assertEquals("GBP", pref("hotel_currency_code"));
        assertFalse(activity.settingsFragment.isAdded());
        // The choice is both stored in preferences and returned by getCurrency.
        assertEquals("GBP", activity.getCurrency());
    }

    @Test
    public void backAndHomeCloseTheTopOverlay() {
        HotelsMapActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.hotels_menu_settings);
        idle();
        // Back closes only the settings overlay, not the activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.settingsFragment.isAdded());
        click(activity, R.id.hotel_header_dates);
        // Home with an overlay open closes the overlay and restores the search title; only a
        // second home with nothing open finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertFalse(activity.calendarFragment.isAdded());
        assertEquals(activity.getString(R.string.hotels_search), activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchWithNoCityOpensTheCityPicker() {
        HotelsMapActivity activity = start();
        // This test stores no hotel cities, so no city is chosen; search then opens the city
        // picker while the header stays visible.
        click(activity, R.id.hotel_header_search);
        assertTrue(activity.searchFragment.isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotel_header_container).getVisibility());
    }
}
