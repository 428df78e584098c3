/*
 * Groups app utilities: dp-to-pixel conversion, screen and device-size checks, activity restarts,
 * file copying, language selection, connectivity checks, storage and database size checks, and
 * offline-map freshness. Static methods take their own Context, while instance methods use the one
 * given to the constructor for resources, system services, the files directory and databases. The
 * map methods form a chain: getFileName feeds getMapPath, getMapUpdateSeconds opens that path to
 * read the map date, and isMapHaveUpdate compares that date with the server's. The database
 * helpers open a VersionTable on the named database, read one column from its first row and close
 * it again.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.beldario.cityguides.database.VersionTable;
import com.beldario.cityguides.activities.SplashActivity;
import com.beldario.cityguides.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.mapsforge.map.reader.MapFile;

/**
 * Класс-хелпер
 *
 */
public class Helper {

    // Log
    static Logger log;
    /**
     * Tag for the Log and LogUtils calls made by instance methods.
     */
    final String LOG_TAG = "Helper";

    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    /**
     * Set once by the constructor; instance methods that reach resources, system services, files
     * or databases read it, so it must not be null for them.
     */
    Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * Converts density-independent pixels to pixels using the display density of the given
     * context; for example 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Переводим из DP в PX
     * @param dipValue
     * @return
     */
    public float dipToPixel(float dipValue) {
        // Same conversion as dipToPixels, but with the Context held by this instance.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Перезагружаем приложение
     */
    public static void restartApp(Context context ) {
        // Создание activity
        Intent mStartActivity = new Intent(context, SplashActivity.class);
        // Старт
        context.startActivity(mStartActivity);
    }

    /**
     * Узнаем высоту экрана
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        // The context is cast to Activity, so any other kind of Context throws ClassCastException;
        // the height is in pixels of the default display.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        return height;
    }

    /**
     * Перезапускаем активити
     */
    public static void restartActivity(Context context) {
        // No flags are set, so StartActivity is pushed on top of the current task and the calling
        // activity is not finished here.
        Intent mStartActivity = new Intent(context, StartActivity.class);
        context.startActivity(mStartActivity);
    }

    /**
     * Чистим вьюху
     * @param parent
     */
    public static void cleanView(ViewGroup parent) {
        // A null parent or one without children is left untouched; otherwise every child is
        // removed from index 0 on, and any exception is only printed.
        if (parent != null) {
            if (parent.getChildCount() > 0) {
                try {
                    parent.removeViews(0, parent.getChildCount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Версия БД
     */
    public int getDbVersion(String dbName) {
        // Stays 0 when the version table is missing or returns no rows.
        int appVersion = 0;
        VersionTable versionTable = new VersionTable(context, dbName);
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> data = versionTable.select(new String[]{"sqlite"});
            if (data != null && data.size() != 0) {
                // Takes the sqlite column of the first row and parses it as an int.
                appVersion = Integer.valueOf(data.get(0).get("sqlite"));
            }
        }
        // Reached on every path, so the database is closed whether or not the table existed.
        versionTable.closeDatabase();
        return appVersion;
    }

    /**
     * Узнаем, хватает ли места для БД
     * @return
     */
    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferencesManager) {
        // Compares the expected database size from preferences with the free bytes on external
        // storage; both are logged in MiB, e.g. 52428800 bytes logs as 50.
        long fileDataSize = getDbSize(preferencesManager);
        //  Получаем доступное место
        long bytesAvailable = getTotalSpaceOnStorage();

        Log.d(LOG_TAG,"fileDataSize: " + fileDataSize/1024/1024);
        Log.d(LOG_TAG,"bytesAvailable: " + bytesAvailable/1024/1024);

        // Equal values also pass, and a size of 0 always passes because the available byte count
        // is never negative.
        return bytesAvailable >= fileDataSize;
    }


    /**
     * Получаем возможное место для файлов приложения
     * @return
     */
    public long getTotalSpaceOnStorage() {
        // Stays 0 if StatFs fails, which makes isHaveFreeSpaceForDb report no room unless the size
        // is also 0; the value counts available blocks, not total capacity.
        long result = 0;
        File path = Environment.getExternalStorageDirectory();
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());

            // From API 18 the long getters are used; before that the int results are widened
            // before multiplying, since e.g. 4096 bytes x 1,000,000 blocks = 4,096,000,000 would
            // overflow an int.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                result = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }
        } catch (Exception e) {
            FlurryUtil.onError(LOG_TAG,"getTotalSpaceOnStorage",e);
        }
        return result;
    }

    /**
     * Получаем то, сколько весит вся БД
     * @return
     */
    public long getDbSize(MyPreferencesManager preferencesManager) {
        // Размер БД, полученный с сервера, хранится в настройках
        long size = (long) preferencesManager.loadFloatPreferences("db_size_server");
        // The stored float is truncated toward zero by the cast, so any fractional part is
        // dropped.
        return size;
    }

    /**
     * Узнаем, установлено ли приложение с указанным пакетом
     * @param packageName
     * @param c
     * @return
     */
    public static boolean isPackageInstalled(String packageName, Context c) {
        // The lookup serves as an existence test: returned info means installed,
        // NameNotFoundException means not installed.
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Узнаем тип устройства - телефон/планшет
     * @param context
     * @return
     */
    public int checkDeviceType(Activity context){

        // Works in dp on the shorter side so orientation does not matter; e.g. 1080x1920 px at
        // density 3.0 is 360x640 dp, smallest 360, result 0, while 1600x2560 px at density 2.0
        // gives 800 and result 10.
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float scaleFactor = metrics.density;

        float widthDp = width/scaleFactor;
        float heightDp = height/scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        // Both bounds are strict: exactly 720 dp returns 7 and exactly 600 dp returns 0.
        if(smallestWidth > 720){
            return 10; //Device is a 10" tablet
        }else if(smallestWidth > 600){
            return 7; //Device is a 7" tablet
        }else{
            return 0;
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // dst is created when absent; opening a FileOutputStream on it then truncates any existing
        // content before the copy.
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies inChannel.size() bytes from the start of src into dst starting at offset 0.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally {
            // Both channels are closed even when opening or copying throws; closing a channel also
            // closes its stream, and the IOException still reaches the caller.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Переводим из строки в целочисленное
     * Округлять не будет
     * @param str
     * @return
     */
    public static int stringToInt(String str) {
        // Any input Integer.parseInt rejects gives 0, including null, "", "12.5", " 7" with a
        // space, and numbers outside the int range.
        int count = 0;
        try {
            count = Integer.parseInt(str);
        } catch (NumberFormatException nfr) {

        }
        return count;
    }

    /**
     * Берем язык. Если его нет - берем английский.
     * @return
     */
    public String getPersistLang() {
        // Keeps the system language only when it is one of nine supported codes; anything else,
        // "en" included, falls back to "en".
        String systemLang = Locale.getDefault().getLanguage();
        if (systemLang.equals("ru") || systemLang.equals("de") || systemLang.equals("fr") || systemLang.equals("es")
                || systemLang.equals("pt") || systemLang.equals("it") || systemLang.equals("ja") || systemLang.equals("zh")
                || systemLang.equals("ko")) {
            //set default language
            return systemLang;
        } else {
            //set en language
            return "en";
        }
    }

    /**
     * Получаем ссылку на язык
     *
     * @return
     */
    public String getLang(LangHelper langHelper) {
        // Accepts the same nine codes as getPersistLang; other languages become "zz" when
        // LangHelper lists them as default languages, otherwise "en". For example "pl" in the
        // stored list gives "zz", and an unlisted "pl" gives "en".
        String systemLang = Locale.getDefault().getLanguage();

        if (systemLang.equals("ru") || systemLang.equals("de") || systemLang.equals("fr") || systemLang.equals("es") || systemLang.equals("pt") || systemLang.equals("it") || systemLang.equals("ja") || systemLang.equals("zh") || systemLang.equals("ko")) {
            //set default language
        } else {
            // Проверяем, стоит ли нам стартовать на дефолтном или режиме зануленного языка
            if (langHelper.isLangDefLang(systemLang)) {
                systemLang = "zz";
            } else {
                //set en language
                systemLang = "en";
            }
        }

        Log.d(LOG_TAG, "lang: " + systemLang);
        return systemLang;
    }

    /**
     * Получаем путь к папке файлов приложения
     *
     * @return
     */
    public String getMobotexFolder() {

        // The app's internal files directory with a trailing slash appended, so callers can
        // concatenate file names directly.
        String savedStorage = context.getFilesDir().getAbsolutePath();
        LogUtils.debug(LOG_TAG,"savedStorage: "+ savedStorage);
        savedStorage += "/";

        return savedStorage;
    }

    /**
     * Получаем ссылку на язык с исключением zz языка
     *
     * @return
     */
    public String getLangWithoutZZ() {
        String systemLang = Locale.getDefault().getLanguage();

        // Like getLang but never returns "zz": "en" is accepted as is and any other unsupported
        // language maps to "en".
        if (systemLang.equals("ru") || systemLang.equals("de") || systemLang.equals("fr") || systemLang.equals("es")
                || systemLang.equals("pt") || systemLang.equals("it")
                || systemLang.equals("ja") || systemLang.equals("zh")
                || systemLang.equals("ko") || systemLang.equals("en")) {
            //set default language
        } else {
            //set en language
            systemLang = "en";
        }
        Log.d(LOG_TAG, "lang: " + systemLang);
        return systemLang;
    }

    /**
     * Проверяем, доступен ли интернет
     *
     * @return
     */
    public boolean isInternetAvailable() {
        // Only an active Wi-Fi or mobile network that reports connected counts; no active network,
        // or another type such as Ethernet, gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == (ConnectivityManager.TYPE_WIFI)) {
                if (netInfo.isConnected()) {
                    return true;
                }
            } else if (netInfo.getType() == (ConnectivityManager.TYPE_MOBILE)) {
                if (netInfo.isConnected())
                    return true;
            }
        }
        return false;
    }


    /**
     * Проверяем по таймштампу сервера, нужно ли предложить обновить карту
     *
     * @return
     */
    public boolean isMapHaveUpdate() {
        // Returns true when the server date is missing or unparsable (0), when the local map date
        // is 0 (no map) or when the server date is more than 3600 s later.
        String mapDateFromServer = Prefs.getMapDateFromServer(new Settings().getAppId(context));

        // Seconds read from the local map file header, or 0 when the map cannot be read.
        long mapUpdateSeconds = getMapUpdateSeconds();
        long dif = 0;
        long mapDateFromServerL = 0;
        try {
            mapDateFromServerL = Long.parseLong(mapDateFromServer);
        } catch (Exception e) {

        }
        // For example a server value of 10000 and a local value of 6000 give dif 4000, above 3600,
        // so true; a difference of exactly 3600 gives false.
        dif = (mapDateFromServerL) - mapUpdateSeconds;
        LogUtils.debug(LOG_TAG,"Dif: " + dif);


        if (mapDateFromServerL == 0 ||
                (mapUpdateSeconds == 0 || dif > 60 * 60)) {
            return true;
        }
        return false;
    }

    /**
     * Возвращаем время последнего обновления БД
     *
     * @return
     */
    public long getDbUpdateSeconds(String dbName) {

        Settings settings = new Settings();
        // Resolves the full database file name through Settings before opening the version table.
        String fullDBName = settings.getDbFileName(context, dbName, LOG_TAG);

        VersionTable versionTable = new VersionTable(context, fullDBName);
        SparseArray<HashMap<String, String>> data = versionTable.select(new String[]{"time_update"});
        // The database is closed right after the select; the returned SparseArray is read
        // afterwards.
        versionTable.closeDatabase();

        long timeUpdate = 0;
        if (data.size() != 0) {
            String string = data.get(0).get("time_update");

            // A null, empty or non-numeric time_update value leaves 0.
            if (string != null && !string.isEmpty()) {
                try {
                    timeUpdate = Long.parseLong(string);
                } catch (NumberFormatException e) {

                }
            }
        }

        return timeUpdate;
    }

    public String getMapPath() {
        // For example an offline map name "city.zip" gives <files dir>/city-gh/city.map.
        String fileName = getFileName();

        String mobotexFolder = getMobotexFolder();
        String mapPath = mobotexFolder + fileName +
                "-gh/" + fileName + ".map";

        return mapPath;
    }

    private String getFileName() {
        String mapName = Prefs.getOfflineMapName();
        String zip = ".zip";
        // Every ".zip" occurrence is removed, not only a trailing one; a name without it is used
        // unchanged.
        String fileName = mapName.replace(zip, "");
        return fileName;
    }

    /**
     * Получаем дату карты в секундах
     *
     * @return
     */
    public long getMapUpdateSeconds() {
        long mapDate = 0;
        try {
            File file = new File(getMapPath());
            MapFile mapFile = new MapFile(file);
            try {
                // The header's mapDate is in milliseconds, so dividing by 1000 gives seconds.
                mapDate = mapFile.getMapFileInfo().mapDate / 1000;
            } finally {
                // Closed in finally so the file is released even when reading the header fails.
                mapFile.close();
            }
        } catch (Exception e) {

        }


        // Any failure, such as a missing map file, returns 0, which isMapHaveUpdate treats as
        // having no local map.
        return mapDate;
    }

}
