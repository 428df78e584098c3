/*
 * Runs RoutingActivity in Robolectric with the sample city database installed and the offline
 * map's zip name and download URL saved, but without the unzipped map unless a test installs it.
 * The download test clicks the DownloadButton three times to start, cancel and restart a
 * DownloadManager request, completes it through HostDownloads, then runs the UnZipService it
 * started by hand before checking that the offline form shows. The other tests either pick the
 * start and end points through the dialogs and a search result and read back the result intent, or
 * set the trial counter so that Generate asks the user to buy.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.ContentCity;
import com.beldario.cityguides.billing.BillingActivity;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.menu.DownloadButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HostDownloads;
import standin.StandInServer;

/**
 * The old "get directions" screen: the map download button (the unzipped map shows the form), the
 * start and end dialogs, Generate returning the points, and the Buy button once the trial is used
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SampleCity.installDatabase(context);
        MyPreferencesManager prefs = new MyPreferencesManager(context);
        prefs.saveStringPreferences("offline_map_name", SampleCity.MAP_NAME + ".zip");
        // Only the zip's name and URL are saved here; the map files are installed just by the test
        // that needs them, so by default the activity opens without the offline map.
        prefs.saveStringPreferences("offline_map_url", "http://files.example/files/maps/7/" + SampleCity.MAP_NAME + ".zip");
    }

    @Test
    public void withoutMapTheDownloadButtonStartsCancelsAndInstallsTheMap() {
        StandInServer.start();
        RoutingActivity activity = Robolectric.buildActivity(RoutingActivity.class).setup().get();
        // With no unzipped map, the download container is expected to be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routing_container).getVisibility());
        DownloadButton button = activity.findViewById(R.id.routing_download);
        button.performClick();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first click enqueues one request; the second removes it again and resets the button
        // text to Download.
        assertEquals(1, shadowOf(manager).getRequestCount());
        button.performClick();
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertEquals("Download", button.getText().toString());

        button.performClick();
        // A third click enqueues again; HostDownloads.complete is expected to finish exactly one
        // download for this activity.
        assertEquals(1, HostDownloads.complete(activity));
        SampleCity.idle();
        // The finished download is expected to have started UnZipService; Robolectric does not run
        // started services, so the captured intent is handled by hand and the looper drained
        // before the form is checked.
        Intent unzip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(UnZipService.class, unzip).create().handleIntent();
        SampleCity.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routing_offline_work).getVisibility());
    }

    @Test
    public void startBySearchEndByMyLocationThenGenerateReturnsThePoints() throws Exception {
        SampleCity.installOfflineMap(context);
        // The user's location is set so that choosing item 0 for the end point yields 59.94,
        // 30.33, which the result's endLng of 30.33 confirms.
        ContentCity.placeUserAt(59.94, 30.33);
        RoutingActivity activity = Robolectric.buildActivity(RoutingActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.routing_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routing_offline_work).getVisibility());

        activity.findViewById(R.id.routing_start_point).performClick();
        // Item 1 of the start dialog is expected to open SearchActivity for a result, whose reply
        // is then fed back by hand with coordinates and a name.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 59.9333).putExtra("longitude", 30.3088).putExtra("name", "Palace Square"));
        activity.findViewById(R.id.routing_end_point).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The foot radio button is expected to come back as routingType foot.
        activity.findViewById(R.id.routing_foot_radio).performClick();

        activity.findViewById(R.id.routing_generate_route).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // startLat and startName come from the search result, endLng from the user location set
        // above.
        assertEquals(59.9333, result.getDoubleExtra("startLat", 0), 1e-9);
        assertEquals(30.33, result.getDoubleExtra("endLng", 0), 1e-9);
        assertEquals("Palace Square", result.getStringExtra("startName"));
        assertEquals("foot", result.getStringExtra("routingType"));
    }

    @Test
    public void usedUpTrialShowsBuyWhichOpensBilling() {
        // A trial counter of 5 counts as used up: Generate is expected to show the click_buy
        // dialog and make the Buy button visible.
        new MyPreferencesManager(context).saveIntPreferences("offline_map_trial_counter", 5);
        RoutingActivity activity = Robolectric.buildActivity(RoutingActivity.class).setup().get();
        activity.findViewById(R.id.routing_generate_route).performClick();
        assertEquals(context.getString(R.string.click_buy),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.buyButton.getVisibility());
        activity.buyButton.performClick();
        Intent billing = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // The billing screen learns through the from extra that it was opened from routing.
        assertEquals("routing", billing.getStringExtra("from"));
    }
}
