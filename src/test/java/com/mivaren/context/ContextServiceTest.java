/*
 * Drives the engine through EngineManager.Init and Destroy and checks three things:
 * CompletionListener results, local lifecycle broadcasts and the heartbeat alarm. Init asks the
 * system to start ContextService. runStartedService then builds that service and waits for the
 * expected number of lifecycle broadcasts. The results and lifecycle lists only grow within a
 * test.
 */
package com.mivaren.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The engine's life: start through EngineManager.Init and ContextService, restart by the
 * KeepAlive heartbeat, stop; the test does the system's part of starting and destroying the
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextServiceTest {

    private Application app;
    private ServiceController<ContextService> service;
    /**
     * Each listener call appends "ok" or "fail" with its status, so a test compares the whole
     * sequence as one string.
     */
    private final List<String> results = new ArrayList<>();
    private final List<Intent> lifecycle = new ArrayList<>();

    private final CompletionListener listener = new CompletionListener() {
        @Override
        public void OnSuccess() {
            results.add("ok");
        }

        @Override
        public void OnFail(int status, String reason) {
            results.add("fail " + status);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device id and high-accuracy location are set before every test; the failure test
        // turns location off later.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Records every lifecycle broadcast; runStartedService counts these to know when to stop
        // waiting.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lifecycle.add(intent);
            }
        }, new IntentFilter("com.tourmalinelabs.engine.LIFECYLCE"));
    }

    @After
    public void tearDown() {
        // Null when no service was built, or when a test already destroyed it and cleared the
        // field, so it is not destroyed twice.
        if (service != null) {
            EngineManager.Destroy(app, listener);
            service.destroy();
        }
    }

    /** Runs the service the SDK asked the system to start, and waits for the engine's answer. */
    private void runStartedService(int answers) throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContextService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(ContextService.class, started).create().startCommand(0, 1);
        // Waits at most 500 rounds of 10 ms, about five seconds. The sleep lets other threads
        // progress, and idle delivers what they posted to the main looper. answers is a running
        // total.
        for (int i = 0; i < 500 && lifecycle.size() < answers; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initStartsTheEngine() throws Exception {
        assertFalse(Engine.IsInitialized());
        EngineManager.Init(app, null, "app-key", new DefaultAuthMgr("user-1"), true, listener);
        runStartedService(1);

        assertTrue(Engine.IsInitialized());
        assertEquals("[ok]", results.toString());
        // The first lifecycle broadcast after a successful start carries state 0.
        assertEquals(0, lifecycle.get(0).getIntExtra("state", -1));
        assertEquals("user-1", ContextService.prefs(app).getString(ContextService.USER_ID, null));
    }

    @Test
    public void heartbeatRestartsAKilledEngineAndStopCancelsIt() throws Exception {
        EngineManager.Init(app, null, "app-key", new DefaultAuthMgr("user-2"), false, listener);
        runStartedService(1);
        // Destroying the service plays the system killing it, and the engine goes down with it.
        service.destroy();
        assertFalse(Engine.IsInitialized());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm heartbeat = alarms.getNextScheduledAlarm();
        // Fires the heartbeat's PendingIntent by hand; after idle, a new start of ContextService
        // is queued.
        heartbeat.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // 2, because the first start's broadcast is still in lifecycle.
        runStartedService(2);
        assertTrue(Engine.IsInitialized());

        EngineManager.Destroy(app, listener);
        service.destroy();
        service = null;
        assertFalse(Engine.IsInitialized());
        // Destroy also cancelled the heartbeat alarm.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("[ok, ok]", results.toString());
    }

    @Test
    public void startFailsWithLocationOffOrWithoutUser() {
        EngineManager.Init(app, null, "app-key", new DefaultAuthMgr(null), false, listener);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        EngineManager.Init(app, null, "app-key", new DefaultAuthMgr("user-3"), false, listener);

        // The null user gave status 1, and the real user with location off gave 1002; neither call
        // started the service.
        assertEquals("[fail 1, fail 1002]", results.toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tripsAndDelaysNeedAnEngine() {
        // With no engine running, a manual trip is null and the upload delay is -1.
        assertNull(ActivityManager.StartManualTrip());
        assertEquals(-1, ActivityManager.InitialTripUploadDelay());
    }
}
