/*
 * Checks the favorites screen under Robolectric against the sample city. setUp installs the city
 * and signs in, then marks two attractions and one point as favorites through FavoriteHelper,
 * using rows read straight from the city's SQLite file. Each test builds the activity with start,
 * which waits until the list shows all three rows, and drives it with synthetic touches: taps open
 * detail fragments, swipes remove rows and the snackbar undoes them. Results are checked in the
 * views and in the Firebase database, read back with ContentCity.stored.
 */
package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.fragments.ContactPageFragment;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.map_module.FavoriteHelper;
import com.beldario.cityguides.map_module.OfflineMapActivity;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The favorites screen as MainActivity.openFavorites opens it for a signed-in user: the user's
 * attraction and point from the database stand-in, the detail overlays, swipe to remove with its
 * undo snack, and the favorites map behind the offline-map trial.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private Application app;
    /**
     * uid of the signed-in user; the database paths checked below are keyed by it.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        app = ContentCity.install();
        uid = ContentCity.signIn();
        // Built with the two star icons; only its status setters are used here, to seed the
        // favorites each test starts with.
        FavoriteHelper favorites = new FavoriteHelper(app, R.drawable.ic_star_white_36dp, R.drawable.ic_star_border_white_36dp);
        favorites.setAttractionsStatus(uid, new Attraction(row("7001")), true);
        favorites.setAttractionsStatus(uid, new Attraction(row("7002")), true);
        favorites.setPoiStatus(uid, new Marker(row("7101")), true);
    }

    private HashMap<String, String> row(String serverId) {
        // Flags 0 is SQLiteDatabase.OPEN_READWRITE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new Settings().getDbFileName(app, "7", "test"), null, 0);
        // Only the English row is taken. If no row matches, moveToFirst returns false and
        // getString below throws.
        Cursor cursor = db.rawQuery("SELECT * FROM markers WHERE server_id=? AND lang='en'", new String[]{serverId});
        cursor.moveToFirst();
        HashMap<String, String> row = new HashMap<>();
        // Every column becomes a string entry keyed by its column name, the map form that
        // Attraction and Marker are built from here.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        cursor.close();
        db.close();
        return row;
    }

    private FavoritesActivity start() throws Exception {
        Intent intent = new Intent(app, FavoritesActivity.class).putExtra("title", app.getString(R.string.default_favorite));
        final FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().visible().get();
        // The three rows are the two attractions and the point from setUp. Waiting on the child
        // count, not on the adapter alone, means the rows are laid out before the tests read them.
        ContentCity.waitFor(() -> list(activity).getAdapter() != null && list(activity).getChildCount() == 3);
        return activity;
    }

    private static RecyclerView list(FavoritesActivity activity) {
        // The <fragment> tag gives its root view, the list, the fragment's id.
        return (RecyclerView) activity.findViewById(R.id.favorite_fragment);
    }

    private static List<String> names(FavoritesActivity activity) {
        // Reads only laid-out children, so it gives on-screen rows in display order rather than
        // the adapter's full data.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            names.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.favorite_attractions_adapter_tv)).getText().toString());
        }
        return names;
    }

    /** A finger from the view's middle, given to its parent: a tap when dx is 0, else a swipe by dx. */
    private static void touch(View child, int dx) {
        ViewGroup list = (ViewGroup) child.getParent();
        // Coordinates are in the parent's frame, since the events are dispatched to the parent.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten ACTION_MOVE steps, 10 ms apart, move the finger dx/10 at a time. With dx 600 that is
        // 60 px per step, reaching x+600 at 100 ms, and the UP follows at 120 ms.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        // A second of looper time lets the click or swipe animation and any delayed callbacks
        // finish before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theUsersFavoritesOpenInTheirDetailOverlays() throws Exception {
        FavoritesActivity activity = start();
        // Rows show the two attractions first and the point last, so child 2 is the point.
        assertEquals("[Hermitage Museum, Saint Isaac's Cathedral, Russian Museum]", names(activity).toString());

        touch(list(activity).getChildAt(0), 0);
        ContentCity.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.favorite_fl) instanceof AttractionFragment);
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.favorite_fl).getView();
        // The description is filled after the fragment is attached, so it is waited for rather
        // than read at once.
        ContentCity.waitFor(() -> ((TextView) page.findViewById(R.id.detail_page_description)).getText().toString().startsWith("The Winter Palace"));

        // Back closes the overlay and returns to the list with all three rows.
        activity.onBackPressed();
        ContentCity.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.favorite_fl) == null
                && list(activity).getChildCount() == 3);
        // Row 2, the point from setUp, opens the contact page fragment instead of the attraction
        // one.
        touch(list(activity).getChildAt(2), 0);
        ContentCity.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.favorite_fl) instanceof ContactPageFragment);
        assertEquals("Russian Museum", ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.favorite_fl)
                .getView().findViewById(R.id.detail_page_name)).getText().toString());
    }

    @Test
    public void swipedFavoritesGoWhenTheUndoSnackEndsAndComeBackInPlaceOnUndo() throws Exception {
        FavoritesActivity activity = start();
        // A right swipe on the second row and a left swipe on the first: both directions remove,
        // leaving one of three rows.
        touch(list(activity).getChildAt(1), 600);
        touch(list(activity).getChildAt(0), -600);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        TextView snack = (TextView) activity.findViewById(R.id.snackbar_text);
        // Two pending removals share one snack, whose text shows their count; with a single
        // removal the text has no count.
        assertEquals("Undo? (2)", snack.getText().toString());
        ((View) snack.getParent()).findViewById(R.id.snackbar_action).performClick();
        // Five seconds of looper time lets the undo put both rows back in their old order.
        // Attraction 7001 is still stored under user-points afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[Hermitage Museum, Saint Isaac's Cathedral, Russian Museum]", names(activity).toString());
        assertNotNull(ContentCity.stored("user-points", uid, "7", "attractions", "7001"));

        // Row 2 is the point 7101.
        touch(list(activity).getChildAt(2), 600);
        snack = (TextView) activity.findViewById(R.id.snackbar_text);
        assertEquals("Undo?", snack.getText().toString());
        // swiped away before it times out: the removal is sent all the same
        touch((View) snack.getParent().getParent(), 600);
        // Both the favorites and the user-points entries of the point are gone, while the
        // untouched attraction 7001 stays.
        assertNull(ContentCity.stored("favorites", uid, "7", "poi", "7101"));
        assertNull(ContentCity.stored("user-points", uid, "7", "poi", "7101"));
        assertNotNull(ContentCity.stored("favorites", uid, "7", "attractions", "7001"));
    }

    @Test
    public void theFavoritesMapShowsTheUsersFavorites() throws Exception {
        FavoritesActivity activity = start();
        // onOptionsItemSelected is called directly with a fake item instead of through a shown
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.favorites_map));
        // The map activity is built from the very intent the favorites screen started.
        OfflineMapActivity map = Robolectric.buildActivity(OfflineMapActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // map.data holds one entry per favorite. Index 2 is the point, matching the list order.
        ContentCity.waitFor(() -> map.data.size() == 3);
        assertEquals("Russian Museum", map.data.valueAt(2).get("name"));
    }

    @Test
    public void offlineTheFavoritesMapOpensOfflineFiveTimesThenOnline() throws Exception {
        FavoritesActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline for the presses that follow.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.favorites_map));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(OfflineMapActivity.class.getName(), next.getComponent().getClassName());
            String trigger = next.getStringExtra("map_trigger");
            // When the offline map opens, the latest toast is recorded, which gives the trial
            // opens left; otherwise the trigger itself is recorded.
            opened.add(trigger.equals("offline_map") ? ShadowToast.getTextOfLatestToast() : trigger);
        }
        // Five offline opens count down from 5 to 1. After that the trial is used up and the map
        // opens online.
        assertEquals("[5, 4, 3, 2, 1, online_map, online_map]", opened.toString());
        // Once the trial is used up, AccessHelper reports access blocked through its file.
        assertTrue(new com.beldario.cityguides.billing.AccessHelper().isAccessBlockThroughFile(app));

        // Bought access opens the offline map without counting.
        new MyPreferencesManager(app).saveIntPreferences("offline_map_access", 1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.favorites_map));
        assertEquals("offline_map", shadowOf(activity).getNextStartedActivity().getStringExtra("map_trigger"));
        // The counter stays at 7 from the seven earlier presses, so the eighth open, made with
        // bought access, was not counted.
        assertEquals(7, new MyPreferencesManager(app).loadIntPreferences("offline_map_trial_counter"));
    }
}
