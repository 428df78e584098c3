package com.beldario.cityguides.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.beldario.cityguides.R;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: brings the app from the launcher to the main screen as a first run does (the first
 * city chosen, its data downloaded from the stand-in server), with LaunchTest's host steps.
 */
final class MainScreen {

    private MainScreen() {
    }

    static MainActivity open() throws Exception {
        ((ListView) LaunchTest.launch().findViewById(R.id.region_bind_list)).performItemClick(null, 0, 0);
        return (MainActivity) LaunchTest.follow(LaunchTest.start(started()));
    }

    /** Runs the main looper; returns the next activity the app started, or null. */
    static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
