/*
 * Every test starts from the state built in setUp: the sample city and offline map installed, the
 * trial stored as used up, MapActivity open on the offline map, the directions panel opened, both
 * points picked through the search screen and the on-foot mode chosen. choose plays one round
 * trip: it opens the point's dialog, picks the search entry, checks that SearchInOneActivity was
 * started with the expected request code, then hands back a result holding coordinates and a name.
 * The tests then press Generate, pick my location as the end, or rebuild the activity from saved
 * state.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.ContentCity;
import com.beldario.cityguides.activities.SearchInOneActivity;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The directions panel of the category map: start and end chosen through search, then Generate:
 * with the offline-map trial used up and nothing bought the buy dialog shows and no route is made;
 * after the test's own purchase the dialog goes and GraphHopper's route shows with its distance.
 * My location as the end, over the list, is the device's fix.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    private Context context;
    private MapActivity activity;
    private ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SampleCity.installDatabase(context);
        SampleCity.installOfflineMap(context);
        // the trial's free offline opens are used up
        new MyPreferencesManager(context).saveIntPreferences("offline_map_trial_counter", 5);
        Intent intent = new Intent(context, MapActivity.class)
                .putExtra("url", SampleCity.SIGHTS_MAP_ID).putExtra("map_trigger", "offline_map");
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        activity = controller.get();
        SampleCity.idle();
        // Opens the directions panel, whose start, end, mode and Generate views the steps below
        // click.
        activity.findViewById(R.id.easy_map_circle).performClick();
        SampleCity.idle();
        // 464 for the start and 741 for the end are the request codes the activity is expected to
        // use for these searches.
        choose(R.id.get_direction_start, 464, 59.9333, 30.3088, "Palace Square");
        choose(R.id.get_direction_end, 741, 59.9386, 30.3322, "Fontanka");
        activity.findViewById(R.id.get_direction_foot).performClick();
    }

    /** The point's button → the dialog's "search" entry → SearchInOneActivity's result. */
    private void choose(int button, int requestCode, double lat, double lng, String name) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the point's dialog is the search entry; item 0 is used as my location in
        // another test.
        shadowOf(dialog).clickOnItem(1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent search = started.intent;
        assertEquals(SearchInOneActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // receiveResult delivers RESULT_OK with the point's coordinates and name to the activity,
        // as the search screen would return them.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", lat).putExtra("longitude", lng).putExtra("name", name));
        SampleCity.idle();
        // The button's label becomes the chosen point's name.
        assertEquals(name, ((TextView) activity.findViewById(button)).getText().toString());
    }

    @Test
    public void unpaidGenerateShowsTheBuyDialogAndNoRoute() {
        activity.findViewById(R.id.get_direction_go).performClick();
        SampleCity.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.click_buy), shadowOf(dialog).getMessage().toString());
        // With no purchase to find, pressing the positive button leaves the user non-premium:
        // offline_map_access stays 0 and no route response is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SampleCity.idle();
        assertTrue(activity.mapOsmForgeFragment.myResponseList.isEmpty());
        assertEquals(0, new MyPreferencesManager(context).loadIntPreferences("offline_map_access"));
    }

    @Test
    public void myLocationAsTheEndOverTheListIsTheDevicesFix() {
        activity.findViewById(R.id.map_switch_to_list).performClick();
        // The end is picked while the list tab is showing; placeUserAt gives the device a fix at
        // these coordinates.
        ContentCity.placeUserAt(59.94, 30.33);
        activity.findViewById(R.id.get_direction_end).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The fix is written as latitude, then longitude, joined by a comma and a space.
        assertEquals("59.94, 30.33", ((TextView) activity.findViewById(R.id.get_direction_end)).getText().toString());
    }

    @Test
    public void purchasedGenerateDrawsTheRouteWithItsDistance() {
        // The map SKU is marked as owned before the first press, so the store query that press
        // starts finds it.
        BillingClient.setPurchasedForTest(context, Settings.MAP_SKU);
        activity.findViewById(R.id.get_direction_go).performClick();
        SampleCity.idle();
        // the store query turns the user premium and closes the dialog; Generate again
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.get_direction_go).performClick();
        // Routing finishes in the background; the waits end once one route response is stored and
        // the distance label has text.
        ContentCity.waitFor(() -> activity.mapOsmForgeFragment.myResponseList.size() == 1);
        ContentCity.waitFor(() -> ((TextView) activity.findViewById(R.id.map_routing_size)).getText().length() > 0);
        String distance = ((TextView) activity.findViewById(R.id.map_routing_size)).getText().toString();
        // The label ends in " km" and may use a decimal comma, so both are normalised before
        // parsing: "1,7 km" becomes 1.7.
        double km = Double.parseDouble(distance.replace(" km", "").replace(',', '.'));
        // A range is checked, not an exact value, and the label text is the failure message.
        assertTrue(distance, km > 1 && km < 2.5);
    }

    @Test
    public void theOpenPanelWithItsPointsOutlivesARotation() {
        // a rotation as Android before 9 runs it, the state saved before onStop (recreate() saves
        // after onStop, where the panel's closing in onSaveInstanceState throws)
        Bundle saved = new Bundle();
        // Pause, save, stop and destroy run in that order, so the state is written while the panel
        // is still open.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // A new activity with the same intent is created from the saved bundle and must show the
        // panel with its start point.
        MapActivity rotated = Robolectric.buildActivity(MapActivity.class, activity.getIntent()).setup(saved).get();
        SampleCity.idle();
        TextView start = rotated.findViewById(R.id.get_direction_start);
        assertNotNull(start);
        assertEquals("Palace Square", start.getText().toString());
    }
}
