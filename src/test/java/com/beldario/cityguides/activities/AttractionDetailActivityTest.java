/*
 * Robolectric tests that open the contact page pager the way the attractions map does: they pass a
 * marker map to openContactPageActivity and start the intent that call fired. openHermitage builds
 * the map screen, sends the Hermitage marker, starts the pager and waits until its current page
 * has a view. text reports a field that isn't visible as "(hidden)", so one assert checks both
 * visibility and content.
 */
package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The contact page pager as a map screen opens it for one of its markers
 * (SuperMapActivity.openContactPageActivity): the markers of that map sorted by distance, opened
 * at the marker, with its more-info from the stand-in server, and the contact columns that the
 * database version has.
 */
@RunWith(RobolectricTestRunner.class)
public class AttractionDetailActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ContentCity.install();
        // This is the same user position as in the attractions screen tests, which sets the
        // distance order the asserts expect.
        ContentCity.placeUserAt(59.9340, 30.3060);
    }

    private AttractionDetailActivity openHermitage() throws Exception {
        Intent intent = new Intent(app, AttractionsActivity.class).putExtra("title", "Sights").putExtra("url", "101");
        AttractionsActivity map = Robolectric.buildActivity(AttractionsActivity.class, intent).setup().get();
        HashMap<String, String> marker = new HashMap<>();
        marker.put("map_id", "101");
        marker.put("server_id", "7001");
        marker.put("name", "Hermitage Museum");
        map.openContactPageActivity(marker);
        AttractionDetailActivity pager = Robolectric.buildActivity(AttractionDetailActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().visible().get();
        ContentCity.waitFor(() -> page(pager) != null);
        return pager;
    }

    private static View page(AttractionDetailActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contact_page_pager);
        // Null until the pager has made the current item's fragment and built its view.
        Fragment fragment = activity.getRegisteredFragment(pager.getCurrentItem());
        return fragment == null ? null : fragment.getView();
    }

    private static String text(View page, int id) {
        TextView view = (TextView) page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void opensAtTheMarkerAmongItsMapsMarkersByDistanceWithItsMoreInfo() throws Exception {
        AttractionDetailActivity activity = openHermitage();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contact_page_pager);
        // All rows of the map, in every language: recommended first, nearest first.
        assertEquals(4, pager.getAdapter().getCount());
        // The pager opens at index 1, and page titles count from one, so this page's title is
        // "Page 2".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Page 2", pager.getAdapter().getPageTitle(1).toString());
        // The description arrives with the marker's more-info. The expected name is not the "name"
        // put in the marker map.
        ContentCity.waitFor(() -> text(page(activity), R.id.detail_page_description).startsWith("The Winter Palace"));
        assertEquals("Эрмитаж", text(page(activity), R.id.detail_page_name));
        pager.setCurrentItem(2);
        ContentCity.waitFor(() -> page(activity) != null);
        assertEquals("+7 812 710 90 79", text(page(activity), R.id.detail_page_phone));

        pager.setCurrentItem(0);
        // Going to page 0 retitles the action bar with that page's name.
        assertEquals("Saint Isaac's Cathedral", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aFirstVersionDatabaseHasNoContactColumns() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new Settings().getDbFileName(app, "7", "test"), null, 0);
        // Sets the installed database to version 1 before the pager opens it.
        db.execSQL("UPDATE version SET sqlite=1");
        db.close();
        AttractionDetailActivity activity = openHermitage();
        ((ViewPager) activity.findViewById(R.id.contact_page_pager)).setCurrentItem(2);
        ContentCity.waitFor(() -> page(activity) != null);
        assertEquals("Hermitage Museum", text(page(activity), R.id.detail_page_name));
        // With that version the name still shows but the phone view is not visible.
        assertEquals("(hidden)", text(page(activity), R.id.detail_page_phone));
    }
}
