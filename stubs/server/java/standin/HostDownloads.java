// Stand-in for the host's download service: Android's DownloadManager does not download under
// Robolectric, so this does the system's part for the requests the app enqueued.
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads each request enqueued on the context's DownloadManager (through the JVM's proxy, so
 * from the stand-in server) into the request's destination, marks it successful or failed, and
 * sends ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID, as the system would.
 */
public class HostDownloads {
    private static final String TAG = "HostDownloads";

    /** Completes the pending downloads; returns how many it handled. */
    public static synchronized int complete(Context context) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        int handled = 0;
        // ids count up from 0; a request not yet done has status 0 or STATUS_PENDING
        for (long id = 0, seen = 0; seen < manager.getRequestCount() && id < 100000; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null)
                continue;
            seen++;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            if (shadow.getStatus() != 0 && shadow.getStatus() != DownloadManager.STATUS_PENDING)
                continue;
            long size = fetch(shadow.getUri().toString(), shadow.getDestination() == null ? null
                    : new File(shadow.getDestination().getPath()));
            shadow.setStatus(size >= 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            shadow.setTotalSize(Math.max(size, 0));
            shadow.setBytesSoFar(Math.max(size, 0));
            handled++;
            Log.d(TAG, "download " + id + " " + shadow.getUri() + ": " + size + " bytes");
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return handled;
    }

    /** Writes the URL's body to the file; returns its size, or -1 on an error status or I/O error. */
    private static long fetch(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() / 100 != 2)
                return -1;
            long size = 0;
            if (file != null)
                file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = file == null ? OutputStream.nullOutputStream() : new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; size += n)
                    out.write(buffer, 0, n);
            }
            return size;
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
