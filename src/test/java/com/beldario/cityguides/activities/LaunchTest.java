package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;

import com.beldario.cityguides.binder_module.RegionBindActivity;
import com.beldario.cityguides.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.HostDownloads;
import standin.StandInServer;

/**
 * The start command (README, "Start"): launches the app as its host does, against the stand-in
 * server, and prints each screen that shows until the first one that waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunReachesTheCityChoice() throws Exception {
        Activity screen = launch();
        assertEquals(RegionBindActivity.class, screen.getClass());
        List<String> texts = texts(screen.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains("Saint Petersburg") && texts.contains("Tallinn"));
    }

    @Test
    public void aChosenCityIsDownloadedAndOpensOnTheMainScreen() throws Exception {
        ListView cities = (ListView) launch().findViewById(R.id.region_bind_list);
        cities.performItemClick(null, 0, 0);
        Activity screen = follow(start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(texts(screen.getWindow().getDecorView(), new ArrayList<String>()).contains("Saint Petersburg"));
        // the map screens find the map the start chain unzipped from the expansion file
        assertTrue(new File(new Helper(screen).getMapPath()).isFile());
    }

    /** Starts the launcher activity and follows the screens; returns the one that waits. */
    static Activity launch() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /**
     * The host's part of an install, once: storage with room to spare (granted to the app) and the
     * map's expansion file that the store puts beside the app (Android/obb): the server's maps of
     * both sample cities.
     */
    private static void install(Application app) throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File obb = new File(storage, "Android/obb/" + app.getPackageName() + "/main.170." + app.getPackageName() + ".obb");
        if (obb.exists())
            return;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        obb.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(obb.toPath()))) {
            for (String appId : new String[]{"7", "8"}) {
                URL map = new URL("http://files.example/files/maps/" + appId + "/offlineMap" + appId + ".zip");
                try (ZipInputStream in = new ZipInputStream(map.openStream())) {
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        in.transferTo(out);
                    }
                }
            }
        }
    }

    static Activity follow(Activity activity) throws Exception {
        while (true) {
            Intent next = runUntilQuiet(activity);
            System.out.println("screen " + activity.getClass().getSimpleName() + ": "
                    + texts(activity.getWindow().getDecorView(), new ArrayList<String>()));
            if (next == null) {
                return activity;
            }
            activity = start(next);
        }
    }

    static Activity start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The host's part while a screen is up: runs the main looper, the services the app starts
     * and the downloads it enqueues. Returns the next activity started, or null once nothing has
     * happened for two seconds.
     */
    static Intent runUntilQuiet(Activity activity) throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = HostDownloads.complete(activity) > 0;
            Intent service;
            while ((service = host.getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            Intent next = host.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        return null;
    }

    static void runService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
