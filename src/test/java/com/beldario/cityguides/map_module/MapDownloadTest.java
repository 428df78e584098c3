/*
 * Stores the sample city's database and the offline map's name, URL and size, but installs no map,
 * so the offline tab and the settings screen both start without one. Each test clicks a
 * DownloadButton, lets HostDownloads finish the queued download, takes the next service the
 * application started, runs that UnZipService intent in place, and checks the files on disk and
 * what the screen shows. settingsButtonText builds a fresh SettingsActivity to read the label that
 * a new screen chooses.
 */
package com.beldario.cityguides.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.menu.DownloadButton;
import com.beldario.cityguides.preferences.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.HostDownloads;
import standin.StandInServer;

/**
 * The offline map download: with no map the offline tab shows the download bar; the download
 * button enqueues the map, the host downloads it, MapForgeDownloadReceiver starts UnZipService,
 * and its broadcast makes the map show. The settings screen downloads the map the same way; its
 * button offers the download with no map or a newer one on the server, else the delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        SampleCity.installDatabase(context);
        MyPreferencesManager prefs = new MyPreferencesManager(context);
        // The stored name keeps the .zip suffix; a file of this name must be gone from the files
        // folder once the map is unpacked.
        prefs.saveStringPreferences("offline_map_name", SampleCity.MAP_NAME + ".zip");
        prefs.saveStringPreferences("offline_map_url",
                "http://files.example/files/maps/7/" + SampleCity.MAP_NAME + ".zip");
        // The size is in bytes: 5242880 / 1024 / 1024 = 5, which the bar shows as 5.00 Mb.
        prefs.saveStringPreferences("offline_map_file_size_v3", "5242880");
    }

    @Test
    public void downloadButtonFetchesUnzipsAndShowsTheMap() {
        Intent intent = new Intent(context, MapActivity.class)
                .putExtra("url", SampleCity.SIGHTS_MAP_ID).putExtra("map_trigger", "offline_map");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        SampleCity.idle();
        View bar = activity.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar shows the stored size before any download starts.
        assertEquals("5.00 Mb", ((TextView) activity.findViewById(R.id.map_osm_fragment_vector_size)).getText());

        DownloadButton button = activity.findViewById(R.id.map_osm_fragment_vector_download);
        button.performClick();
        // While the download is queued the button offers Cancel.
        assertTrue(button.getText().toString().startsWith("Cancel"));
        // The test expects complete to report 1 for this activity, the single queued download.
        assertEquals(1, HostDownloads.complete(activity));
        SampleCity.idle();

        // The finished download must make the application start UnZipService as its next service.
        Intent unzip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        // The service is created and its intent handled right here, as Robolectric only records
        // started services and does not run them.
        Robolectric.buildIntentService(UnZipService.class, unzip).create().handleIntent();
        SampleCity.idle();

        assertTrue(activity.getMapFile(SampleCity.MAP_NAME).exists());
        assertFalse(new File(context.getFilesDir(), SampleCity.MAP_NAME + ".zip").exists());
        // With the map unpacked the download bar hides, and the loop below requires a tile
        // renderer layer on the map.
        assertEquals(View.GONE, bar.getVisibility());
        boolean tiles = false;
        for (Layer layer : activity.mapOsmForgeFragment.mapView.getLayerManager().getLayers()) {
            tiles |= layer instanceof TileRendererLayer;
        }
        assertTrue(tiles);
    }

    @Test
    public void settingsDownloadInstallsTheMapAndDeleteRemovesIt() throws Exception {
        // the server's map date, in seconds, is that of the sample map; no map yet
        Prefs.setMapDateFromServer(SampleCity.APP_ID, "1546300800");
        // The map unpacks into a folder named after the map with -gh added.
        File folder = new File(context.getFilesDir(), SampleCity.MAP_NAME + "-gh");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DownloadButton button = activity.findViewById(R.id.settings_download);
        assertEquals(context.getString(R.string.default_download), button.getText().toString());
        button.performClick();
        // While the download is queued the button's text begins with the cancel string.
        assertTrue(button.getText().toString().startsWith(context.getString(R.string.default_cancel)));
        assertEquals(1, HostDownloads.complete(activity));
        SampleCity.idle();

        Intent unzip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(UnZipService.class, unzip).create().handleIntent();
        SampleCity.idle();
        assertTrue(folder.listFiles().length > 1);
        // Both the open screen's button and a newly built screen offer delete once the map is
        // installed.
        assertEquals(context.getString(R.string.default_delete), button.getText().toString());
        assertEquals(context.getString(R.string.default_delete), settingsButtonText());
        // a newer map on the server, a day later
        Prefs.setMapDateFromServer(SampleCity.APP_ID, "1546387200");
        // A newly built screen offers the download again even though the map is installed.
        assertEquals(context.getString(R.string.default_download), settingsButtonText());

        // The open screen still shows delete, so its click removes the map folder and the label
        // goes back to download.
        button.performClick();
        assertFalse(folder.exists());
        assertEquals(context.getString(R.string.default_download), button.getText().toString());
    }

    private String settingsButtonText() {
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return ((DownloadButton) again.findViewById(R.id.settings_download)).getText().toString();
    }
}
