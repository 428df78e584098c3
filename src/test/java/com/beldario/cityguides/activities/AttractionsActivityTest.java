/*
 * Robolectric tests of AttractionsActivity, started with the extras the main menu uses: a title,
 * null category ids and map url "101". start() waits until the list adapter holds the three
 * sights. The helpers build row views straight from the adapter and find whatever fragment fills
 * map_fragment_container: the list, a map or an open detail. Rows are indexed in displayed order,
 * so row 0 is Saint Isaac's Cathedral (server id 7002) and row 1 is the Hermitage.
 */
package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.map_module.MapListViewFragment;
import com.beldario.cityguides.map_module.MapOsmForgeFragment;
import com.beldario.cityguides.map_module.MyMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The attractions screen as the main menu opens it (MainMenuHelper.openAttractionsActivity): the
 * sights of the sample city sorted by distance, the list/map tabs, the detail page with its
 * more-info from the stand-in server and favorites.
 */
@RunWith(RobolectricTestRunner.class)
public class AttractionsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ContentCity.install();
        // By Saint Isaac's Cathedral: it is nearer than the Hermitage, which comes first in the table.
        ContentCity.placeUserAt(59.9340, 30.3060);
    }

    private AttractionsActivity start() throws Exception {
        // The cast selects the String[] overload of putExtra, so catIds is present in the intent
        // but null.
        Intent intent = new Intent(app, AttractionsActivity.class)
                .putExtra("title", "Sights").putExtra("catIds", (String[]) null).putExtra("url", "101");
        final AttractionsActivity activity = Robolectric.buildActivity(AttractionsActivity.class, intent).setup().get();
        // Waits until the list exists and shows all three sights before any test reads rows.
        ContentCity.waitFor(() -> activity.lv != null && activity.lv.getAdapter() != null
                && activity.lv.getAdapter().getCount() == 3);
        return activity;
    }

    private static View row(AttractionsActivity activity, int position) {
        // Builds a fresh row with nothing to recycle, so it need not be on screen. The tests click
        // these views directly, so a click acts only through listeners the adapter set in getView.
        return activity.lv.getAdapter().getView(position, null, activity.lv);
    }

    private static List<String> names(AttractionsActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = activity.lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.attractions_adapter_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void sightsAreSortedByDistanceAndARowOpensTheDetailWithItsMoreInfo() throws Exception {
        AttractionsActivity activity = start();
        // Recommended sights first, each group nearest first.
        assertEquals("[Saint Isaac's Cathedral, Hermitage Museum, Peter and Paul Fortress]", names(activity).toString());

        // Row 1 is the Hermitage, as the order above shows.
        row(activity, 1).performClick();
        ContentCity.waitFor(() -> fragmentShown(activity) instanceof AttractionFragment);
        final Fragment detail = fragmentShown(activity);
        ContentCity.waitFor(() -> ((TextView) detail.getView()
                .findViewById(R.id.detail_page_description)).getText().toString().startsWith("The Winter Palace"));
        assertEquals("Hermitage Museum", ((TextView) detail.getView().findViewById(R.id.detail_page_name)).getText().toString());

        // Back removes the detail and shows the list/map switcher again.
        activity.onBackPressed();
        ContentCity.waitFor(() -> !detail.isAdded());
        assertEquals(View.VISIBLE, activity.switcherLayout.getVisibility());
    }

    @Test
    public void moreInfoThatTheServerLacksShowsTheNetworkError() throws Exception {
        // Saint Isaac's row gets a more-info address the server has nothing for.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new Settings().getDbFileName(app, "7", "test"), null, 0);
        db.execSQL("UPDATE markers SET more_info_url='http://mt.guideapi.example/moreInfo/7/7002' WHERE server_id=7002");
        db.close();
        // Row 0 is that sight; opening it makes the failed more-info load raise a toast.
        row(start(), 0).performClick();
        ContentCity.waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tabsSwitchBetweenListOnlineMapAndOfflineMap() throws Exception {
        AttractionsActivity activity = start();
        // Each assert follows its click with no wait, so the tab is expected to swap the fragment
        // at once.
        activity.findViewById(R.id.map_switch_to_map).performClick();
        assertTrue(fragmentShown(activity) instanceof MyMapFragment);
        activity.findViewById(R.id.map_switch_to_offline_map).performClick();
        assertTrue(fragmentShown(activity) instanceof MapOsmForgeFragment);
        activity.findViewById(R.id.map_switch_to_list).performClick();
        assertTrue(fragmentShown(activity) instanceof MapListViewFragment);
    }

    @Test
    public void anOpenDetailComesBackAfterHomeAndReturn() throws Exception {
        ActivityController<AttractionsActivity> controller = Robolectric.buildActivity(AttractionsActivity.class,
                new Intent(app, AttractionsActivity.class).putExtra("title", "Sights")
                        .putExtra("catIds", (String[]) null).putExtra("url", "101")).setup();
        AttractionsActivity activity = controller.get();
        ContentCity.waitFor(() -> activity.lv != null && activity.lv.getAdapter() != null
                && activity.lv.getAdapter().getCount() == 3);
        row(activity, 1).performClick();
        ContentCity.waitFor(() -> fragmentShown(activity) instanceof AttractionFragment);
        // Runs the home-and-return lifecycle on the same activity instance, saving state before
        // the stop.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        ContentCity.waitFor(() -> true);
        Fragment detail = fragmentShown(activity);
        // The message names the fragment found when it is not the detail.
        assertTrue(String.valueOf(detail), detail instanceof AttractionFragment);
        assertEquals("Hermitage Museum", ((TextView) detail.getView().findViewById(R.id.detail_page_name)).getText().toString());
    }

    private static Fragment fragmentShown(AttractionsActivity activity) {
        // Returns null if nothing has been added to the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
    }

    @Test
    public void aSignedInUserStarsAndUnstarsASight() throws Exception {
        // signIn returns the user id that keys the stored records checked below.
        String uid = ContentCity.signIn();
        AttractionsActivity activity = start();
        ContentCity.waitFor(() -> true);
        row(activity, 0).findViewById(R.id.attractions_adapter_favorite).performClick();
        // A star writes two records under the user, "7", "attractions" and server id 7002: a
        // favorites entry with the value TRUE, and a user-points entry.
        assertEquals(Boolean.TRUE, ContentCity.stored("favorites", uid, "7", "attractions", "7002"));
        assertNotNull(ContentCity.stored("user-points", uid, "7", "attractions", "7002"));

        row(activity, 0).findViewById(R.id.attractions_adapter_favorite).performClick();
        // A second click on the same star removes both records.
        assertEquals(null, ContentCity.stored("favorites", uid, "7", "attractions", "7002"));
        assertEquals(null, ContentCity.stored("user-points", uid, "7", "attractions", "7002"));
    }

    @Test
    public void withoutSignInTheStarAsksToSignIn() throws Exception {
        AttractionsActivity activity = start();
        row(activity, 0).findViewById(R.id.attractions_adapter_favorite).performClick();
        // With no user signed in, the star shows a snackbar with the sign-in text.
        ContentCity.waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.sign_in_for_favorites),
                ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString());
    }}
