/*
 * Runs HotelsMapActivity's search against StandInServer, which is started in setUp along with the
 * preferences a chosen Saint Petersburg leaves behind, so every test searches that city. After
 * start and the search click, the activity polls for results while searchSrsvrFragment is shown,
 * then fills originalHotels and the wrapped list adapter. The tests then sort, filter, open a
 * hotel's detail, switch to the map or draw an area. Results and photos arrive on real threads, so
 * waitFor alternates main-looper time with real sleeps instead of idling once. The system property
 * standin.pendingPolls sets how many polls the server answers as unfinished, and tearDown clears
 * it after every test.
 */
package com.evrotro.hotels.activities;

import static com.evrotro.hotels.activities.HotelActivityTest.click;
import static com.evrotro.hotels.activities.HotelActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrotro.hotels.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

/**
 * The hotel search screen's jobs that ask the hotel search (the stand-in server's Hotellook
 * answers for the sample city Saint Petersburg: Hotel Astoria, Nevsky Inn).
 */
@RunWith(RobolectricTestRunner.class)
public class HotelSearchTest {

    @Before
    public void setUp() {
        // Started before any activity, so the first request already finds the server.
        StandInServer.start();
        // What the guide's start-up and an earlier city pick leave.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("city_id_pref", "12196").putString("city_name_pref", "Saint Petersburg")
                .putString("latitude_center", "59.9386").putString("longitude_center", "30.3141").commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so a polling count set in one test does not
        // reach the next.
        System.clearProperty("standin.pendingPolls");
    }

    /**
     * Runs the main looper (and its clock) until the condition holds, while web calls answer: at
     * least 400 turns and at least 20 s, since photos come on real threads.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Unless the condition turns true, the loop runs until both 400 turns and 20 s of real
        // time have passed; at 100 ms of looper time per turn, a timeout advances the looper clock
        // by at least 40 s.
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < 400 || System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checked only after idling, so even a condition that is already true costs one turn.
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static HotelsMapActivity searched() throws Exception {
        final HotelsMapActivity activity = start();
        click(activity, R.id.hotel_header_search);
        // originalHotels fills only when results arrive, so its size signals that the search has
        // finished.
        waitFor(() -> activity.originalHotels.size() > 0);
        return activity;
    }

    static ListAdapter hotels(HotelsMapActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.hotel_list_lv);
        // The list carries header views, so the adapter is unwrapped to index the hotels from 0
        // without the headers.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        // Searches the whole window, so views inside fragments and the toolbar are found as well.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void searchPollsUntilResultsAndShowsHotelsWithPrices() throws Exception {
        // The first results request answers "not finished" (409): the screen asks again.
        System.setProperty("standin.pendingPolls", "1");
        final HotelsMapActivity activity = start();
        click(activity, R.id.hotel_header_search);
        // The progress overlay is up right after the click, before any answer has arrived.
        assertTrue(activity.searchSrsvrFragment.isAdded());
        assertEquals("Saint Petersburg", text(activity, R.id.toolbar_city));
        // The overlay leaves when results are shown, so its removal marks the end of polling.
        waitFor(() -> !activity.searchSrsvrFragment.isAdded());
        assertEquals("Hotels (2):", text(activity, R.id.hotel_header_total_hotels));
        View first = hotels(activity).getView(0, null, null);
        // Most popular first; one night for two adults.
        assertEquals("Hotel Astoria", text(first, R.id.hotel_row_name));
        assertEquals("21000 USD", text(first, R.id.hotel_row_price));
        // Once results are shown, the new-search button is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotel_list_new_search).getVisibility());
    }

    @Test
    public void cancelRunningSearch() throws Exception {
        final HotelsMapActivity activity = start();
        click(activity, R.id.hotel_header_search);
        // Waits until a search id has been received, so back cancels a search that has really
        // started.
        waitFor(() -> !activity.currentSearchId.isEmpty());
        activity.onBackPressed();
        waitFor(() -> !activity.searchSrsvrFragment.isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotel_header_container).getVisibility());
        // Sixty seconds of looper time give any pending poll time to fire; the list staying empty
        // shows that the cancelled search delivered nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, activity.originalHotels.size());
    }

    @Test
    public void sortResults() throws Exception {
        HotelsMapActivity activity = searched();
        // No idle follows the menu clicks, so sorting updates the adapter at once: price order
        // puts the cheaper Nevsky Inn first, and score order puts Hotel Astoria back on top.
        shadowOf(activity).clickMenuItem(R.id.hotels_sort_by_price);
        assertEquals("Nevsky Inn", text(hotels(activity).getView(0, null, null), R.id.hotel_row_name));
        shadowOf(activity).clickMenuItem(R.id.hotels_sort_by_score);
        assertEquals("Hotel Astoria", text(hotels(activity).getView(0, null, null), R.id.hotel_row_name));
    }

    @Test
    public void startNewSearch() throws Exception {
        HotelsMapActivity activity = searched();
        // After results the header is hidden; the new-search button brings it back together with
        // the search title.
        assertEquals(View.GONE, activity.findViewById(R.id.hotel_header_container).getVisibility());
        click(activity, R.id.hotel_list_new_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotel_header_container).getVisibility());
        assertEquals(activity.getString(R.string.hotels_search), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void hotelDetailWithPricesRoomsAndGallery() throws Exception {
        final HotelsMapActivity activity = searched();
        // Position 1 is Nevsky Inn in the default order.
        hotels(activity).getView(1, null, null).performClick();
        // The detail's room list appears only after its own request, so the test waits for its
        // view.
        waitFor(() -> activity.findViewById(R.id.fragment_list_listView) != null);
        assertEquals("Nevsky Inn", text(activity, R.id.hotel_detail_name));
        ListView prices = (ListView) activity.findViewById(R.id.fragment_list_listView);
        ListAdapter rooms = ((HeaderViewListAdapter) prices.getAdapter()).getWrappedAdapter();
        // The Booking.com search row, then the two rooms for two adults.
        assertEquals(3, rooms.getCount());
        // Position 2 is the second room, after the search row at position 0.
        View room = rooms.getView(2, null, prices);
        assertEquals("Family room", text(room, R.id.hotel_room_description));
        room.findViewById(R.id.hotel_room_book).performClick();
        Intent booking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Booking starts an intent whose data is the room's link for the current stay of one night
        // and two adults.
        assertEquals("http://booking.example/hotel/277090?nights=1&adults=2", booking.getDataString());

        activity.findViewById(R.id.hotel_detail_image).performClick();
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building GalleryActivity from the captured intent shows that it receives two photos and
        // opens on the first.
        GalleryActivity photos = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        assertEquals("1/2", text(photos, R.id.gallery_activity_text));

        activity.onBackPressed();
        waitFor(() -> !activity.hotelDetailFragment.isAdded());
        // Back from the detail returns to the switcher between list and map.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotel_switcher_layout).getVisibility());
    }

    /** Switches to the map and returns it once the camera has gone to the first hotel. */
    static GoogleMap map(HotelsMapActivity activity) throws Exception {
        click(activity, R.id.map_switch_to_map);
        assertFalse(activity.myMapFragment.isHidden());
        final MapView mapView = (MapView) activity.findViewById(R.id.map_fragment_mymap);
        // A one-element array lets the anonymous callback hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The camera goes to the first hotel, whose marker is then drawn.
        waitFor(() -> map[0] != null && mapView.getWidth() > 0);
        // A further 2 s of looper time lets the camera finish moving before screen points are
        // computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return map[0];
    }

    @Test
    public void switchToMapAndOpenAHotelFromItsInfoWindow() throws Exception {
        final HotelsMapActivity activity = searched();
        GoogleMap map = map(activity);
        final MapView mapView = (MapView) activity.findViewById(R.id.map_fragment_mymap);
        // Hotel Astoria's coordinates are projected to screen pixels; the taps aim 4 px above that
        // point so they land on the marker drawn above its anchor.
        Point astoria = map.getProjection().toScreenLocation(new LatLng(59.9333, 30.3088));
        tap(mapView, astoria.x, astoria.y - 4);
        waitFor(() -> mapView.findViewById(R.id.hotel_info_name) != null);
        // The info window is rendered into the MapView's own hierarchy, so its fields are found
        // there.
        assertEquals("21000 USD", text(mapView, R.id.hotel_info_price));
        // Opened again once the photo is cached (the adapter shows the window once more while it is
        // made), the window closes with a tap beside the marker.
        waitFor(() -> ((ImageView) mapView.findViewById(R.id.hotel_info_photo)).getDrawable() != null);
        tap(mapView, astoria.x, astoria.y + 100);
        tap(mapView, astoria.x, astoria.y - 4);
        tap(mapView, astoria.x, astoria.y + 100);
        assertNull(mapView.findViewById(R.id.hotel_info_name));
        tap(mapView, astoria.x, astoria.y - 4);
        TextView name = (TextView) mapView.findViewById(R.id.hotel_info_name);
        assertEquals("Hotel Astoria", name.getText().toString());
        ((View) name.getParent().getParent()).performClick();
        waitFor(() -> activity.hotelDetailFragment.isAdded());
        assertEquals("Hotel Astoria", text(activity, R.id.hotel_detail_name));
    }

    @Test
    public void anAreaDrawnOnTheMapKeepsTheHotelsInsideUntilReset() throws Exception {
        HotelsMapActivity activity = searched();
        Point astoria = map(activity).getProjection().toScreenLocation(new LatLng(59.9333, 30.3088));
        // The drawing mode steps through three menu items: hotel_map_0 starts drawing, hotel_map_1
        // applies the area and hotel_map_2 resets it, and each click makes the next one visible.
        Menu menu = activity.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.hotel_map_0).isVisible());
        shadowOf(activity).clickMenuItem(R.id.hotel_map_0);
        assertTrue(menu.findItem(R.id.hotel_map_1).isVisible());
        // Most of a circle around Hotel Astoria; the area closes once the finger rests.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 20; i++) {
            // i runs from 0 to 19 in steps of π/12, so the points cover 19π/12 of a full turn,
            // about 285°, at a 60 px radius around the hotel.
            double angle = Math.PI * i / 12;
            // Only ACTION_MOVE events, 1 ms apart, are sent to the map fragment's root view.
            activity.myMapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE,
                    astoria.x + (float) (60 * Math.cos(angle)), astoria.y + (float) (60 * Math.sin(angle)), 0));
        }
        // Three seconds with no new points let the area close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(activity).clickMenuItem(R.id.hotel_map_1);
        // Only Hotel Astoria lies inside the drawn circle; the reset then brings both hotels back.
        assertEquals(1, hotels(activity).getCount());
        assertEquals("Hotel Astoria", text(hotels(activity).getView(0, null, null), R.id.hotel_row_name));
        assertTrue(menu.findItem(R.id.hotel_map_2).isVisible());
        shadowOf(activity).clickMenuItem(R.id.hotel_map_2);
        assertEquals(2, hotels(activity).getCount());
    }

    /**
     * A down and an up 50 ms apart at the same point form a tap; the second of looper time lets
     * the map react, for example by showing or hiding an info window.
     */
    static void tap(MapView mapView, int x, int y) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void filterKeepsThePriceRangeOfTheLatestSearch() throws Exception {
        final HotelsMapActivity activity = searched();
        click(activity, R.id.map_switch_to_offline_map);
        // The filter's range runs from the lowest to the highest price in the current results,
        // 4200 to 21000 here.
        assertEquals("Price: 4200 - 21000", text(activity, R.id.hotel_filter_prices));
        ((android.widget.SeekBar) activity.findViewById(R.id.hotel_filter_to)).setProgress(0);
        // With the upper bound moved to 0 and applied, only one hotel remains.
        click(activity, R.id.hotel_filter_apply);
        assertEquals(1, hotels(activity).getCount());
        click(activity, R.id.hotel_filter_reset);
        assertEquals(2, hotels(activity).getCount());
        // Four adults: only the Nevsky Inn's family room is left, and the range is its price.
        click(activity, R.id.map_switch_to_list);
        click(activity, R.id.hotel_list_new_search);
        ((android.widget.Spinner) activity.findViewById(R.id.hotel_header_adults)).setSelection(3);
        click(activity, R.id.hotel_header_search);
        // Waits for exactly one result, so the earlier two-hotel list is not mistaken for the new
        // one.
        waitFor(() -> activity.originalHotels.size() == 1);
        click(activity, R.id.map_switch_to_offline_map);
        // With a single price left, the range collapses to 6900 - 6900.
        assertEquals("Price: 6900 - 6900", text(activity, R.id.hotel_filter_prices));
    }

    @Test
    public void pricesComeInTheChosenCurrency() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hotel_currency_code", "EUR").commit();
        final HotelsMapActivity activity = searched();
        View first = hotels(activity).getView(0, null, null);
        // With EUR chosen, the first row shows 18270 EUR, where the other tests show 21000 USD.
        assertEquals("18270 EUR", text(first, R.id.hotel_row_price));
        first.performClick();
        waitFor(() -> activity.findViewById(R.id.fragment_list_listView) != null);
        ListView prices = (ListView) activity.findViewById(R.id.fragment_list_listView);
        // Position 1 in the detail is the first room after the search row, and it carries the same
        // amount and currency as the list row.
        View room = ((HeaderViewListAdapter) prices.getAdapter()).getWrappedAdapter().getView(1, null, prices);
        assertEquals("18270 EUR", text(room, R.id.hotel_room_price));
    }

    @Test
    public void aLanguageWithoutCountrySearchesInDollars() throws Exception {
        java.util.Locale before = java.util.Locale.getDefault();
        // A locale with a language but no country.
        java.util.Locale.setDefault(new java.util.Locale("en"));
        try {
            HotelsMapActivity activity = searched();
            assertEquals("21000 USD", text(hotels(activity).getView(0, null, null), R.id.hotel_row_price));
        } finally {
            // Restored in finally so the default locale does not leak into other tests, even when
            // an assertion fails.
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void aHotelWithoutAddressIsStillListed() {
        HotelsMapActivity activity = start();
        // showResult is given a parsed JSON tree directly, without the server: one hotel with a
        // null address and a single room.
        activity.showResult(new com.google.gson.JsonParser().parse(
                "{\"result\":[{\"id\":277090,\"name\":\"Nevsky Inn\",\"address\":null,\"rooms\":[{\"total\":4200}]}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hotels(activity).getCount());
        assertEquals("Nevsky Inn", text(hotels(activity).getView(0, null, null), R.id.hotel_row_name));
    }

    @Test
    public void childrenCountAmongTheGuests() throws Exception {
        final HotelsMapActivity activity = start();
        ((android.widget.Spinner) activity.findViewById(R.id.hotel_header_kids)).setSelection(2);
        click(activity, R.id.hotel_header_search);
        waitFor(() -> activity.originalHotels.size() > 0);
        // Two adults and two children: only the Nevsky Inn's family room takes four.
        assertEquals(1, hotels(activity).getCount());
        // The remaining price, 6900, is that family room's.
        assertEquals("6900 USD", text(hotels(activity).getView(0, null, null), R.id.hotel_row_price));
    }

    @Test
    public void searchThatDoesNotStartReturnsToTheHeader() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("city_id_pref", "1").commit();
        final HotelsMapActivity activity = start();
        click(activity, R.id.hotel_header_search);
        waitFor(() -> !activity.searchSrsvrFragment.isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotel_header_container).getVisibility());
        // After the failed start the search id is left empty.
        assertEquals("", activity.currentSearchId);
    }
}
