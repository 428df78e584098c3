package com.beldario.cityguides.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.SplashActivity;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.NotificationHelper;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.mobotex.zim.ZimFileHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Downloads each requested language's .zim into a temp folder. When every call has finished, it
 * checks the files and copies them into the live zim folder; the service stays started until then.
 */
public class DownloadZimService extends IntentService {
    static final String TAG = "DownloadZimService";
    public static final String IS_ZIMS_DOWNLOADING_PREF = "is_zim_downloading";
    public static final String CHANNEL_INFO = "channel_info";

    private String appId = "";
    private MyPreferencesManager myPreferencesManager;
    private CountDownLatch counter;
    private NotificationHelper notificationHelper;

    public DownloadZimService() {
        super("DownloadZimService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        notificationHelper = new NotificationHelper(this);

        // From Android O, a service started in the background has to go foreground quickly. The
        // minimal-importance notification opens SplashActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, SplashActivity.class);

            Notification notification = notificationHelper.getNotification(
                    getString(R.string.app_name),
                    "",
                    intent, CHANNEL_INFO, "Info",
                    NotificationManager.IMPORTANCE_MIN);

            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        myPreferencesManager = new MyPreferencesManager(this);
        // Expects a "langs" string array extra, one entry per zim name without the extension.
        String[] zimList = intent.getStringArrayExtra("langs");
        Settings settings = new Settings();
        appId = settings.getAppId(this);

        // counter starts at the number of calls and goes down once in each callback; processIsEnd
        // runs when it gets to zero.
        counter = new CountDownLatch(zimList.length);
        for (String zim : zimList) {
            String url = "http://files.example/files/zimfiles/" + appId + "/" + zim + ".zim";
            download(url, zim + ".zim");
        }
        try {
            counter.await();
        } catch (InterruptedException e) {
            // The check below then finds the unfinished files incorrect and clears the flag.
        }
        processIsEnd();
    }

    /**
     * Temp zims are copied only if all pass the check, and their md5s are marked checked only
     * after the copy succeeds. The downloading flag is cleared in every case.
     */
    private void processIsEnd() {
        Log.d("MyZim", "End download");
        ZimFileHelper zimFileHelper = new ZimFileHelper(this, appId);

        boolean allCorrect = zimFileHelper.isAllZimsCorrect(zimFileHelper.getZimLangsToCheck(appId),
                zimFileHelper.getTempZimDirectory());

        if (allCorrect) {
            Log.d("MyZim", "All new zims correct");

            boolean isSuccess = copyTempZims(zimFileHelper);
            if (isSuccess) {
                Prefs.setZimsMd5Checked(Prefs.getZimsMd5ToCheck(appId), appId);
            }
        }

        myPreferencesManager.saveBooleanPreferences(IS_ZIMS_DOWNLOADING_PREF, false);
    }

    private boolean copyTempZims(ZimFileHelper zimFileHelper) {
        try {
            FileUtils.copyDirectory(
                    zimFileHelper.getTempZimDirectory(),
                    zimFileHelper.getZimDirectory());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * enqueue is asynchronous, so onHandleIntent waits on counter until the files arrive. The
     * connect timeout is ten minutes.
     */
    private void download(String url, final String zimName) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.setConnectTimeout(10, TimeUnit.MINUTES);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "Can't download zim file");
                counter.countDown();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        ZimFileHelper zimFileHelper = new ZimFileHelper(DownloadZimService.this, appId);

                        File tempDir = zimFileHelper.getTempZimDirectory();
                        File fi = new File(tempDir, zimName);

                        Log.d(TAG, "Size: " + response.body().contentLength());
                        // The body is streamed into the file, which is closed even when the read
                        // fails.
                        FileUtils.copyInputStreamToFile(response.body().byteStream(), fi);

                        Log.d("MyZim", "Zim file downloaded: " + zimName);
                    } else {
                        response.body().close();
                    }
                } finally {
                    // Also reached for non-2xx responses and failed reads, so those still count as
                    // finished.
                    counter.countDown();
                }
            }
        });
    }
}
