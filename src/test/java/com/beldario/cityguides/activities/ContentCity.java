/*
 * Prepares a Robolectric run for the content screens. install starts the local server and writes
 * the preferences and city database that screens read when they start. placeUserAt feeds a GPS fix
 * to the shadowed location service, and signIn puts a Firebase user in place. waitFor drives the
 * main looper in a polling loop. stored builds on waitFor to read one database path synchronously,
 * so every read it makes is bound by waitFor's 20-second limit.
 */
package com.beldario.cityguides.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import standin.SampleFiles;
import standin.StandInServer;

/**
 * Test support for the content screens: the stand-in server's sample city (app id 7) installed
 * as the start chain leaves it (preferences, city database), the user's place, Google sign-in,
 * and waiting for the app's background work on the main looper.
 */
public final class ContentCity {

    /**
     * App id of the sample city. install uses it both as the APP_ID preference and to name and
     * fill the database file, so the two always agree.
     */
    static final String APP_ID = "7";

    private ContentCity() {
    }

    /**
     * Must run before any screen is built, since screens read these preferences and the copied
     * database when they start. It returns the Robolectric application that the other helpers also
     * fetch.
     */
    static Application install() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveStringPreferences("APP_ID", APP_ID);
        prefs.saveStringPreferences("latitude_center", "59.9386");
        prefs.saveStringPreferences("longitude_center", "30.3141");
        prefs.saveStringPreferences("start_default_language", "en");
        prefs.saveIntPreferences("tip_contact_page", 1);
        File db = new File(new Settings().getDbFileName(app, APP_ID, "ContentCity"));
        // Creates the parent folder so the copy has a directory to write into.
        db.getParentFile().mkdirs();
        SampleFiles.copyDatabase(APP_ID, db);
        return app;
    }

    /** The device's last fix, as the GPS provider gives it. */
    public static void placeUserAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, so a permission check in the app finds them
        // before it asks the location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The provider is enabled as well as given a fix, so code that checks isProviderEnabled
        // before getLastKnownLocation still reaches the fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Signs a Google account in as the sign-in screen does; returns its uid. */
    static String signIn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("tester@example.org", null));
        // Returns the uid of whichever user getCurrentUser reports right after the sign-in call.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Each pass first runs every task queued on the main looper, so callbacks posted
                // by background work arrive before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The value the Firebase database stand-in holds at the path. */
    static Object stored(String... path) throws Exception {
        // Slot 0 holds the value read and slot 1 whether the listener has fired. The array lets
        // the anonymous listener and the lambda share mutable state. A null value with slot 1 true
        // means nothing is stored at the path.
        final Object[] value = {null, false};
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String child : path) {
            ref = ref.child(child);
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Blocks through waitFor until onDataChange runs. If onCancelled runs instead, the flag
        // stays false and this fails after 20 s.
        waitFor(() -> (Boolean) value[1]);
        return value[0];
    }
}
