/*
 * Checks that ConnectivityMonitor passes a connectivity broadcast to a registered listener, and
 * passes nothing once the listener is removed. The test sends the system's connectivity action
 * itself and runs the main looper so the receiver handles it. It then counts what the listener
 * collected.
 */
package com.mivaren.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mivaren.cpu.CpuManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {

    @Test
    public void listenersHearChangesOnlyWhileRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityMonitor monitor = new ConnectivityMonitor(app, new CpuManager(app));
        List<ConnectivityInfo> seen = new ArrayList<>();
        // The method reference adds each delivered info to seen, so the list's size counts
        // deliveries.
        ConnectivityListener listener = seen::add;

        monitor.RegisterListener(listener);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        // These asserts expect the emulated device's active network to be connected and of mobile
        // type.
        assertTrue(seen.get(0).connected);
        assertEquals(ConnectivityManager.TYPE_MOBILE, seen.get(0).type);

        monitor.UnregisterListener(listener);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one: the second broadcast reached no listener.
        assertEquals(1, seen.size());
    }
}
