/*
 * Runs the app's start paths end to end and checks which screen each one reaches, from a first run
 * on through later launches. The LaunchTest helpers start an activity, run it until it goes quiet
 * and follow the chain of screens to where it stops. Network state is switched per test: the
 * device's NetworkInfo is removed, and the JVM's HTTP proxy port is pointed at a closed socket.
 * The cleanup after each test brings the network back and clears the system property one test
 * sets. Work that runs in services on their own threads is awaited by polling preferences or
 * notifications with bounded sleeps.
 */
package com.beldario.cityguides.activities;

import static com.beldario.cityguides.activities.LaunchTest.follow;
import static com.beldario.cityguides.activities.LaunchTest.launch;
import static com.beldario.cityguides.activities.LaunchTest.runService;
import static com.beldario.cityguides.activities.LaunchTest.runUntilQuiet;
import static com.beldario.cityguides.activities.LaunchTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.binder_module.RegionBindActivity;
import com.beldario.cityguides.helper.DownloadHelper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.services.DownloadZimService;
import com.beldario.cityguides.start.StartActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.mobotex.zim.ZimFileHelper;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import standin.StandInServer;

/**
 * The start flow's jobs from the launcher against the stand-in server: later runs, the sign-in
 * screen, the errors the start chain handles, the next-day update check and the chosen language.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * The fields are built per test instance, so each test reads preferences and connectivity
     * through the running application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured before any test can remove it, so networkUp can put back the original network.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();

    /**
     * System properties and the connectivity shadow outlive a test in this JVM, so they are reset
     * after every test.
     */
    @After
    public void networkBack() {
        networkUp();
        // Only aCityWithoutZimsOpensTheMainScreenOnLaterRuns sets this property; clearing it keeps
        // it from reaching later tests.
        System.clearProperty("standin.noZims");
    }

    /** First run to the main screen: the city at the given place of the list is chosen. */
    private Activity firstRun() throws Exception {
        ((ListView) launch().findViewById(R.id.region_bind_list)).performItemClick(null, 0, 0);
        // Position 0 of the city list is always the one clicked, and the chain is followed from
        // the screen that the click started.
        return follow(start(shadowOf(app).getNextStartedActivity()));
    }

    /** A user signed in earlier (so the sign-in screen is not offered). */
    private static void signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("anna@example.com", null));
    }

    /** The screen that the launcher's activity opens next (null: it waits for the user). */
    private Class<?> nextAfterSplash() throws Exception {
        // Starts the intent the package manager gives for launching the app, as the launcher
        // would; runUntilQuiet returns the next intent the splash started, or null.
        Intent next = runUntilQuiet(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        // Turns the intent into a class so tests can compare it with activity classes directly.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    /** No network: the JVM's proxy points at a closed port and the device has no active network. */
    private void networkDown() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try block, so
        // nothing is listening there afterwards.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // HTTP connections made through the proxy then go to the dead port and fail, even though
        // the server is still running.
        System.setProperty("http.proxyPort", String.valueOf(port));
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * Calls StandInServer.start again and puts back the NetworkInfo saved at construction.
     */
    private void networkUp() {
        StandInServer.start();
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /** Waits for the update check (an IntentService, on its own thread) to flag a new database. */
    private void awaitUpdateFlag() throws Exception {
        // Up to 250 polls of 20 ms, about 5 seconds, and it stops as soon as the flag reads 1.
        for (int i = 0; i < 250 && prefs.loadIntPreferences("is_db_need_update") != 1; i++)
            Thread.sleep(20);
        // Asserted after the loop, so a timeout fails the test instead of passing unnoticed.
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void laterRunOpensTheMainScreenDirectlyOrThroughTheStartChain() throws Exception {
        assertEquals(MainActivity.class, firstRun().getClass());
        // Saved so the test can check later that a fresh download brings back the first run's
        // hash.
        String hash = prefs.loadStringPreferences("sqlite_hash_7");
        signIn();
        // A signed-in user with everything in place gets the main screen straight from the splash.
        assertEquals(MainActivity.class, nextAfterSplash());

        // a resource missing: the map comes again from the expansion file
        File map = new File(app.getFilesDir(), "offlineMap7-gh/offlineMap7.map");
        // Asserting the delete also proves that the first run put the map file there.
        assertTrue(map.delete());
        // One missing resource is enough to send the splash into the start chain.
        assertEquals(StartActivity.class, nextAfterSplash());
        assertEquals(MainActivity.class, follow(start(new Intent(app, StartActivity.class))).getClass());
        assertTrue(map.exists());

        // a new database on the server: the splash's check flags it, the next start downloads it
        prefs.saveStringPreferences("sqlite_hash_7", "older");
        // On this launch the splash still opens the main screen; the flag is only set afterwards,
        // by the check.
        assertEquals(MainActivity.class, nextAfterSplash());
        awaitUpdateFlag();
        // Only the launch after the flag is set goes to the start chain.
        assertEquals(StartActivity.class, nextAfterSplash());
        assertEquals(MainActivity.class, follow(start(new Intent(app, StartActivity.class))).getClass());
        // Getting the first run's hash back shows that the database was downloaded again.
        assertEquals(hash, prefs.loadStringPreferences("sqlite_hash_7"));
        // The chain clears the flag once the download has completed.
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void aChangedZimIsDownloadedAgainAndTheNextRunOpensTheMainScreen() throws Exception {
        firstRun();
        signIn();
        // the zim stored and checked is older than the server's
        ZimFileHelper zims = new ZimFileHelper(app, "7");
        // The path is built from the ZIM directory plus the first language to check and ".zim".
        File zim = new File(zims.getZimDirectory(), zims.getZimLangsToCheck("7")[0].getLang() + ".zim");
        // The file is overwritten with three bytes, so its contents no longer match any expected
        // checksum.
        FileUtils.writeStringToFile(zim, "old", "UTF-8");
        // Only the first language's entry in the checked sums is replaced, so that language counts
        // as changed.
        Prefs.setZimsMd5Checked(Prefs.getZimsMd5ToCheck("7").replace(zims.getZimLangsToCheck("7")[0].getMd5(),
                "149603e6c03516362a8da23f624db945"), "7");
        assertEquals(StartActivity.class, nextAfterSplash());
        // When the chain is still waiting on the ZIM download, next is null and the later intent
        // is taken from the application instead.
        Intent next = runUntilQuiet(start(new Intent(app, StartActivity.class)));
        // the chain looks once a second whether the zim download has ended
        for (int i = 0; i < 500 && prefs.loadBooleanPreferences("is_zim_downloading"); i++)
            Thread.sleep(20);
        // Moves the main looper's clock forward one second so the chain's once-a-second check runs
        // and sees that the download has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class, follow(start(next != null ? next : shadowOf(app).getNextStartedActivity())).getClass());
        // After the chain, the file matches the server's sums again.
        assertTrue(zims.isAllZimsCorrect(zims.getZimLangsToCheck("7"), zims.getZimDirectory()));
        assertEquals(MainActivity.class, nextAfterSplash());
    }

    @Test
    public void theZimServiceEndsOnlyOnceItsDownloadHasEnded() throws Exception {
        firstRun();
        // Set beforehand so the test can show that the service itself clears it.
        prefs.saveBooleanPreferences("is_zim_downloading", true);
        String lang = new ZimFileHelper(app, "7").getZimLangsToCheck("7")[0].getLang();
        // handleIntent runs the service's work on the test thread, so the flag can be checked as
        // soon as the call returns.
        Robolectric.buildIntentService(DownloadZimService.class, new Intent(app, DownloadZimService.class)
                .putExtra("langs", new String[] {lang})).create().handleIntent();
        assertFalse(prefs.loadBooleanPreferences("is_zim_downloading"));
    }

    @Test
    public void aCityWithoutZimsOpensTheMainScreenOnLaterRuns() throws Exception {
        // Set to city 7 before the first run; networkBack clears it after the test.
        System.setProperty("standin.noZims", "7");
        assertEquals(MainActivity.class, firstRun().getClass());
        signIn();
        assertEquals(MainActivity.class, nextAfterSplash());
    }

    @Test
    public void signInScreenAsksPrivacyThenSignsInUnpaidOrSkips() throws Exception {
        firstRun();
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A null result means the splash has stopped and waits for the user on its sign-in screen.
        assertNull(runUntilQuiet(splash));
        TextView privacy = (TextView) splash.findViewById(R.id.auth_google_privacy);
        // Clearing the started activities first means the check below sees only what the sign-in
        // click starts.
        shadowOf(app).clearNextStartedActivities();
        splash.findViewById(R.id.sign_in_button).performClick();
        // Without the privacy mark, the sign-in button turns the privacy text red and starts
        // nothing.
        assertEquals(Color.RED, privacy.getCurrentTextColor());
        assertNull(shadowOf(app).getNextStartedActivity());
        privacy.performClick();
        // Clicking the privacy text saves the mark, which the next run reads back.
        assertTrue(prefs.loadBooleanPreferences("privacy_check"));
        splash.findViewById(R.id.auth_google_skip).performClick();
        // Skipping signs nobody in and opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the next run: the privacy mark kept; a cancelled choice, then an account
        splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertNull(runUntilQuiet(splash));
        // Black text on the next run shows that the saved mark is honoured without a new click.
        assertEquals(Color.BLACK, ((TextView) splash.findViewById(R.id.auth_google_privacy)).getCurrentTextColor());
        splash.findViewById(R.id.sign_in_button).performClick();
        // The sign-in click starts the account chooser for a result; the test answers it directly.
        Intent chooser = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent());
        // A cancelled choice shows a toast whose text begins with the code checked here, and the
        // assertion message prints the whole toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Code: 12501"));
        Prefs.setUserAsPremium(); // a previous account's, which this unpaid account does not keep
        splash.findViewById(R.id.sign_in_button).performClick();
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna@example.com"));
        // Once the account is accepted, the splash moves on to the main screen on its own.
        assertEquals(MainActivity.class.getName(), runUntilQuiet(splash).getComponent().getClassName());
        assertEquals("anna@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The premium mark set just before sign-in is cleared, because this account has not paid.
        assertFalse(Prefs.isUserPremium());
    }

    @Test
    public void firstRunWithoutInternetShowsTheInstallationErrorAndTriesAgain() throws Exception {
        // The launcher screen loads while the network is still up, so only the city's installation
        // runs offline.
        ListView cities = (ListView) launch().findViewById(R.id.region_bind_list);
        networkDown();
        cities.performItemClick(null, 0, 0);
        Activity screen = start(shadowOf(app).getNextStartedActivity());
        // Null means the screen has stopped and waits on its error dialog.
        assertNull(runUntilQuiet(screen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.installation_error), shadowOf(dialog).getMessage().toString());
        // The network is back before the button is clicked, so the retry that follows can
        // complete.
        networkUp();
        // The negative button finishes this screen and starts the next one, which then reaches the
        // main screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class, follow(start(shadowOf(app).getNextStartedActivity())).getClass());
    }

    @Test
    public void failedDatabaseDownloadShowsTheInstallationErrorAndCloses() throws Exception {
        ((ListView) launch().findViewById(R.id.region_bind_list)).performItemClick(null, 0, 0);
        Activity screen = start(shadowOf(app).getNextStartedActivity());
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = -1;
        // Up to 500 rounds of idling and 20 ms sleeps, stopping once a download id is known or the
        // download manager has a request.
        for (int i = 0; i < 500 && (id = new DownloadHelper(screen).getEnqueue(2)) <= 0 && shadowOf(manager).getRequestCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // a guide file whose menu is empty counts as no menu
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new Settings().getDbFileName(app, "7", ""), null);
        // A main_menu table with no rows is put in the guide file before the failure is reported.
        db.execSQL("CREATE TABLE main_menu (id INTEGER)");
        db.close();
        // Marks the enqueued request as failed, so the app finds that status when it handles the
        // completion broadcast.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.installation_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // No hash is stored for city 7 after a failed first download.
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_7"));
    }

    @Test
    public void theStoragePermissionIsAskedForBeforeTheWorkStarts() throws Exception {
        ((ListView) launch().findViewById(R.id.region_bind_list)).performItemClick(null, 0, 0);
        // Denied before the screen starts, so the screen's first step is to ask for the
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = start(shadowOf(app).getNextStartedActivity());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so follow starts from what the screen launches after the grant, not from
        // anything started earlier.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers with request code 417 and a grant, as the system would after the user allows it;
        // the work then runs through to the main screen.
        screen.onRequestPermissionsResult(417, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class, follow(screen).getClass());
    }

    @Test
    public void noFreeSpaceForTheDatabaseTellsHowMuchIsNeeded() throws Exception {
        ListView cities = (ListView) launch().findViewById(R.id.region_bind_list);
        // External storage reports 100 blocks with 10 free and 10 available, too little room for
        // the database.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        cities.performItemClick(null, 0, 0);
        follow(start(shadowOf(app).getNextStartedActivity()));
        // The cast applies to the stored float before the divisions, so the megabytes are
        // truncated: 3,500,000 bytes gives 3,417 then 3 Mb.
        assertEquals("Error. No free space. You need: " + (long) prefs.loadFloatPreferences("db_size_server") / 1024 / 1024 + " Mb.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSnackKeepsTheStoredHashWhenTheDownloadFails() throws Exception {
        firstRun();
        signIn();
        String hash = prefs.loadStringPreferences("sqlite_hash_7");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new Settings().getDbFileName(app, "7", ""), null, 0);
        // Keeps only the row with the lowest rowid in map_list, so the main screen opens with a
        // snackbar whose action downloads the database again.
        db.execSQL("DELETE FROM map_list WHERE rowid > (SELECT min(rowid) FROM map_list)");
        db.close();
        Activity main = start(new Intent(app, MainActivity.class));
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The snackbar's action sets the update flag before it starts the next screen.
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        networkDown();
        // The download runs with the network down and fails, which must leave the stored hash
        // unchanged.
        follow(start(shadowOf(app).getNextStartedActivity()));
        assertEquals(hash, prefs.loadStringPreferences("sqlite_hash_7"));
        networkUp();
        // The flag is still set after the failure, so the next launch goes back to the start
        // chain.
        assertEquals(StartActivity.class, nextAfterSplash());
    }

    @Test
    public void nextDayCheckNotifiesAndTheUpdateScreenOpensTheGuide() throws Exception {
        firstRun();
        signIn();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The first run schedules a check that repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);
        // Takes the intent from the alarm's pending operation, so the test runs exactly what the
        // alarm would run.
        Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        prefs.saveStringPreferences("sqlite_hash_7", "older");
        // The hash changed above lets the check find a newer database on the server.
        runService(check);
        awaitUpdateFlag();
        // The service posts its notification just after it sets the flag, on its own thread.
        Notification notice = null;
        // Up to 250 rounds of 20 ms; String.valueOf turns a missing text extra into "null", which
        // never equals the expected message.
        for (int i = 0; i < 250 && notice == null; i++, Thread.sleep(20))
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                if (app.getString(R.string.new_data_available).equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT))))
                    notice = n;
        // Opening the notification starts the update screen from the notification's own intent.
        Activity update = start(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals(UpdateActivity.class, update.getClass());
        update.findViewById(R.id.update_button).performClick();
        // The update button saves that it was clicked and starts a view intent.
        assertTrue(prefs.loadBooleanPreferences(UpdateActivity.RENEW_CLICKED_PREF));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        update.findViewById(R.id.update_open).performClick();
        // The open button starts the main screen, and the update flag is cleared by the time the
        // chain reaches it.
        assertEquals(MainActivity.class, follow(start(shadowOf(app).getNextStartedActivity())).getClass());
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
        update.findViewById(R.id.update_close).performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void chosenLanguageAppliesToEveryScreen() throws Exception {
        // Saved before the first run, so every screen started afterwards can read it.
        prefs.saveStringPreferences("user_lang_pref", "ru");
        Activity main = firstRun();
        for (Class<? extends Activity> screen : new Class[]{SplashActivity.class, RegionBindActivity.class,
                StartActivity.class, UpdateActivity.class}) {
            // get() without setup runs no onCreate, so the check sees the configuration the
            // activity has as soon as it is built.
            Activity activity = Robolectric.buildActivity(screen).get();
            // The class name is the assertion message, so a failure names the screen that kept
            // another language.
            assertEquals(screen.getSimpleName(), "ru", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        // The main screen reached by the first run is checked the same way.
        assertEquals("ru", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
