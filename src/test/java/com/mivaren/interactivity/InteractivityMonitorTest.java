/*
 * Checks that InteractivityMonitor turns screen-off and screen-on broadcasts into listener calls
 * in the order sent. It also checks that QueryInfo then reports the last state. Both broadcasts
 * are queued before a single idle of the main looper delivers them.
 */
package com.mivaren.interactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivaren.cpu.CpuManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InteractivityMonitorTest {

    @Test
    public void screenOnAndOffReachListeners() {
        Application app = RuntimeEnvironment.getApplication();
        InteractivityMonitor monitor = new InteractivityMonitor(app, new CpuManager(app));
        List<Boolean> seen = new ArrayList<>();
        // Keeps only each info's state flag: false for screen off, true for on.
        monitor.RegisterListener(info -> seen.add(info.state));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, seen.size());
        assertFalse(seen.get(0));
        assertTrue(seen.get(1));
        // QueryInfo matches the last broadcast, screen on.
        assertTrue(monitor.QueryInfo().state);
        monitor.OnDestroy();
    }
}
