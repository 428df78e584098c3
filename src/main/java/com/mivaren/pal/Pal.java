package com.mivaren.pal;

import android.content.Context;

import com.mivaren.alarm.NativeAlarmManager;
import com.mivaren.connectivity.ConnectivityMonitor;
import com.mivaren.context.Diag;
import com.mivaren.cpu.CpuManager;
import com.mivaren.geo.AndroidFenceManager;
import com.mivaren.http.Client;
import com.mivaren.interactivity.InteractivityMonitor;
import com.mivaren.location.NativeLocationManager;
import com.mivaren.sensor.NativeSensorManager;
import com.mivaren.util.Cache;

/**
 * The platform services that the native engine uses (wake locks, alarms, connectivity, screen
 * state, sensors, location, geofences, http and a key-value cache), built together for one
 * engine. The engine reads them from these fields.
 */
public class Pal {

    private static final String LOG_AREA = "Pal";

    private final CpuManager cpu;
    private final NativeAlarmManager alarm;
    private final ConnectivityMonitor connectivity;
    private final InteractivityMonitor interactivity;
    private final NativeSensorManager sensor;
    private final Client http;
    private final Cache cache;
    private AndroidFenceManager fence;
    private NativeLocationManager location;

    public interface BuildCb {
        void OnSuccess(Pal pal);

        void OnFail(int code, String why);
    }

    private Pal(Context ctx) {
        cpu = new CpuManager(ctx);
        alarm = new NativeAlarmManager(ctx, cpu);
        connectivity = new ConnectivityMonitor(ctx, cpu);
        interactivity = new InteractivityMonitor(ctx, cpu);
        sensor = new NativeSensorManager(ctx);
        http = new Client();
        cache = new Cache(ctx);
    }

    /**
     * Builds the services; cb is called once the fence manager's Play services client has
     * connected, or with its error code if it fails.
     */
    public static void Build(Context ctx, final BuildCb cb) {
        final Context app = ctx.getApplicationContext();
        final Pal pal = new Pal(app);
        AndroidFenceManager.Build(app, new AndroidFenceManager.BuildCb() {
            @Override
            public void OnFail(int status, String msg) {
                Diag.e(LOG_AREA, "Fence manager failed: " + msg);
                pal.OnDestroy();
                cb.OnFail(status, msg);
            }

            @Override
            public void OnSuccess(AndroidFenceManager mgr) {
                mgr.SetCpuManager(pal.cpu);
                pal.fence = mgr;
                pal.location = new NativeLocationManager(app, mgr.ApiClient());
                cb.OnSuccess(pal);
            }
        });
    }

    /** Detaches the receivers the services registered and disconnects the Play services client. */
    public void OnDestroy() {
        alarm.OnDestroy();
        connectivity.OnDestroy();
        interactivity.OnDestroy();
        sensor.OnDestroy();
        if (fence != null) {
            fence.OnDestroy();
            fence.ApiClient().disconnect();
        }
    }
}
