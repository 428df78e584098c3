/*
 * Drives the JSON fetcher against a small HTTP server on the loopback address, and the map
 * unzipper against zip files written into the app's files folder. The fetch test calls
 * doInBackground and onPostExecute directly on the test thread, so results are checked without any
 * executor. The unzip tests run the unzipper's background work inline, flush the main looper, and
 * then check which callbacks fired and what is left on disk.
 */
package com.beldario.cityguides.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldario.cityguides.interfaces.OnSuperMap;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The JSON fetch of the detail pages (MyAsyncTask) and the unzip of a downloaded map (UnZipHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * Created by serve at most once per test and stopped in tearDown, so the port is released
     * before the next test.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Serves /info.json on this machine and answers 404 for the rest. */
    private String serve(final String json) throws Exception {
        // Port 0 lets the system pick a free port; the URL returned below reads the chosen port
        // back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /info.json gets the JSON with status 200; every other path gets
            // a short body with 404.
            boolean found = exchange.getRequestURI().getPath().equals("/info.json");
            byte[] body = (found ? json : "missing").getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void moreInfoJsonGoesToOnSuccessAndAMissingPageToOnError() throws Exception {
        String host = serve("{\"pics\":[\"a.jpg\",\"b.jpg\"]}");
        final List<String> calls = new ArrayList<>();
        MyAsyncTask task = new MyAsyncTask() {
            @Override
            public void onError() {
                calls.add("error");
            }

            @Override
            public void onSuccess(JsonElement jsonElement) {
                calls.add(jsonElement.getAsJsonObject().getAsJsonArray("pics").get(1).getAsString());
            }
        };
        // A 200 response hands the parsed JSON to onSuccess, which records the second pics
        // element, b.jpg.
        task.onPostExecute(task.doInBackground(host + "/info.json"));
        // A 404 makes doInBackground return null, and onPostExecute turns that null into onError,
        // so the list ends as [b.jpg, error].
        assertNull(task.doInBackground(host + "/other.json"));
        task.onPostExecute(task.doInBackground(host + "/other.json"));
        assertEquals("[b.jpg, error]", calls.toString());
    }

    /**
     * Writes each name as one zip entry; a name ending in / is a folder entry with no data, any
     * other holds its own name as bytes.
     */
    private static File zip(File file, String... entries) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            if (!entry.endsWith("/")) out.write(entry.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /**
     * The OnSuperMap stub records only checkDownloadButton and updateOfflineMap, in the order they
     * are called; its other members return false or null or do nothing.
     */
    private static List<String> unzip(File zipFile) {
        final List<String> calls = new ArrayList<>();
        OnSuperMap onSuperMap = new OnSuperMap() {
            public boolean isInternetAvailable() { return false; }
            public boolean checkGpsPermission() { return false; }
            public void requestGpsPermission() { }
            public File getMapFile(String fileName) { return null; }
            public void hideInfoWindow() { }
            public void checkDownloadButton() { calls.add("checkDownloadButton"); }
            public void updateOfflineMap() { calls.add("updateOfflineMap"); }
        };
        // Makes the AsyncTask work run on the calling thread; idle then runs what it posted to the
        // main looper, so the calls list is complete when returned.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new UnZipHelper().unzipFile(onSuperMap, zipFile, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void mapZipIsUnpackedBesideItAndRemoved() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The folder entry comes first, so its file entry lands in offlineMap7-gh next to the zip
        // itself.
        File zipFile = zip(new File(dir, "offlineMap7.zip"), "offlineMap7-gh/", "offlineMap7-gh/offlineMap7.map");
        assertEquals("[checkDownloadButton, updateOfflineMap]", unzip(zipFile).toString());
        assertTrue(new File(dir, "offlineMap7-gh/offlineMap7.map").isFile());
        assertFalse(zipFile.exists());
    }

    @Test
    public void zipWithAnEntryOutsideItsFolderIsRefused() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps");
        dir.mkdirs();
        // The single entry climbs one folder up, out of maps.
        File zipFile = zip(new File(dir, "bad.zip"), "../escaped.map");
        // An empty list means neither callback ran; the next checks confirm nothing was written in
        // the parent folder and the zip was kept.
        assertTrue(unzip(zipFile).isEmpty());
        assertFalse(new File(dir.getParentFile(), "escaped.map").exists());
        assertTrue(zipFile.exists());
    }
}
