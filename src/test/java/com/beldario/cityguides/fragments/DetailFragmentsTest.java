/*
 * Builds an in-memory markers table with two rows, turns a row into an Attraction or Marker model,
 * attaches a detail fragment to a fresh FragmentActivity and reads back the page's text views. The
 * helpers run in that order: row gives the model's data, show attaches the fragment and returns
 * its view, and text reads one field or reports it hidden. Both tests set arguments or extra JSON
 * on a fragment before its view exists, then check which values the created page shows.
 */
package com.beldario.cityguides.fragments;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Marker;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The detail pages of the sample city's attraction and point of interest, read from its markers
 * table as the list and map screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentsTest {

    /**
     * Recreated in setUp for every test, so inserts never carry over; a1 is the attraction row and
     * p7 the pharmacy row, whose description and opening hours are empty.
     */
    private SQLiteDatabase city;
    private FragmentActivity host;

    @Before
    public void setUp() {
        city = SQLiteDatabase.create(null);
        city.execSQL("CREATE TABLE markers (name TEXT, icon_url TEXT, latitude TEXT, longitude TEXT,"
                + " map_id TEXT, server_id TEXT, more_info_url TEXT, address TEXT, description TEXT,"
                + " descriptionAuthor TEXT, tel_ext TEXT, email TEXT, website TEXT, opening_hours TEXT, lang TEXT)");
        city.execSQL("INSERT INTO markers VALUES ('Old Bridge', '', '48.85', '2.35', '1', 'a1', '',"
                + " 'River St 1', 'Stone bridge of 1604.', 'Wiki', '+33 100', '', 'http://bridge.example', '9-18', 'en')");
        city.execSQL("INSERT INTO markers VALUES ('Central Pharmacy', '', '48.86', '2.34', '7', 'p7', '',"
                + " 'Main Sq 3', '', '', '+33 200', 'ph@example.org', '', '', 'en')");
        host = Robolectric.setupActivity(FragmentActivity.class);
    }

    /**
     * Copies the first row whose server_id matches into a column-name map, every value read as a
     * string; the id must match a row, as the cursor is read right after moveToFirst.
     */
    private HashMap<String, String> row(String serverId) {
        Cursor cursor = city.rawQuery("SELECT * FROM markers WHERE server_id = ?", new String[]{serverId});
        cursor.moveToFirst();
        HashMap<String, String> row = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        cursor.close();
        return row;
    }

    private View show(Fragment fragment) {
        // commitNow runs the transaction before returning, so getView below already gives the
        // created view rather than null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Any state other than VISIBLE maps to the marker string, so a hidden field and a visible
        // empty one give different results.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void attractionPageGivenAnotherItemDropsThePreviousMoreInfoAndShowsNoAuthorNumber() {
        Bundle args = new Bundle();
        args.putSerializable("attraction", new Attraction(row("p7")));
        AttractionFragment fragment = AttractionFragment.newInstance(args);
        fragment.setAdditionalInfo(new JsonParser().parse("{\"description\": \"Longer text.\"}"));
        Bundle next = new Bundle();
        next.putSerializable("attraction", new Attraction(row("a1")));
        // The arguments are replaced before the view exists, so the page must show a1, and the
        // description JSON set while p7 was the argument must not override a1's own description.
        fragment.setArguments(next);
        View page = show(fragment);

        assertEquals("Stone bridge of 1604.", text(page, R.id.detail_page_description));
        assertEquals("9-18", text(page, R.id.detail_page_hours));
        // descriptionAuthor is no text to show
        assertEquals("(hidden)", text(page, R.id.detail_page_author));
    }

    @Test
    public void poiPageTakesMoreInfoThatArrivedBeforeItsView() {
        ContactPageFragment fragment = new ContactPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("marker", new Marker(row("p7")));
        fragment.setArguments(args);
        // The extra JSON and loadMyView both come before the view is created; the page must still
        // show this description in place of p7's empty one.
        fragment.setAdditionalInfo(new JsonParser().parse("{\"description\": \"Open late.\"}"));
        fragment.loadMyView();
        View page = show(fragment);

        assertEquals("Central Pharmacy", text(page, R.id.detail_page_name));
        assertEquals("Open late.", text(page, R.id.detail_page_description));
        assertEquals("ph@example.org", text(page, R.id.detail_page_email));
        // p7's opening_hours is empty, so the hours field is expected to be hidden.
        assertEquals("(hidden)", text(page, R.id.detail_page_hours));
    }
}
