/*
 * Gathers app, user and device identifiers and a JSON description of the device into an immutable
 * value object. Build runs construction on the AsyncTask pool because the advertising id lookup
 * cannot run on the main thread, and reports the result once through BuildCb. DevInfo uses
 * reflection to read the public static fields of the build classes and each sensor's public
 * no-argument get methods. The constructor stores that JSON string together with its Base64 MD5
 * digest.
 */
package com.mivaren.context;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import com.beldario.cityguides.BuildConfig;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {

    /**
     * The callback runs on the background thread, not the caller's. A RuntimeException from the
     * constructor, such as the IllegalStateException thrown when package info cannot be read,
     * becomes OnFail with Error.UNKOWN_ERROR. The return keeps OnSuccess from also firing.
     */
    static void Build(Context ctx, String apiKey, String userId, BuildCb callback) {
        // gathering the ad id must happen off the main thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Data data;
                try {
                    data = new Data(ctx, apiKey, userId, AdId(ctx));
                } catch (RuntimeException e) {
                    Diag.w(LOG_AREA, "Failed to build data", e);
                    callback.OnFail(Error.UNKOWN_ERROR, e.toString());
                    return;
                }
                callback.OnSuccess(data);
            }
        });
    }

    public interface BuildCb {
        void OnSuccess(Data data);
        void OnFail(int code, String reason);
    }

    /**
     * Returns an empty string when the user limits ad tracking or when the lookup throws, for
     * example if the advertising service is unavailable.
     */
    static String AdId(Context ctx) {
        String id = "";
        try {
            // Get the advertising id
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);

            // Check if user has opted out of tracking.  If they have we shouldn't use it
            if (!adInfo.isLimitAdTrackingEnabled()) {
                id = adInfo.getId();
            }

        } catch (Exception e) {
            Diag.w(LOG_AREA, "Exception occurred when getting ad id", e);
        }
        return id;
    }

    public final String appId;
    public final String userId;
    public final String apiKey;
    public final String deviceInfo;
    public final String deviceInfoMd5;
    public final String deviceId;
    public final String devName;
    public final String devModel;
    public final String osName;
    public final String osVersion;
    public final String target;
    public final String telephonyId;
    public final String adId;
    private static final String LOG_AREA = "Data";

    /**
     * DevInfo must run before Md5 because the digest is taken over deviceInfo. devName is always
     * empty, and osVersion holds the SDK level as text, so 28 becomes "28".
     */
    Data(Context ctx, String apiKey, String userId, String adId) {
        appId = PackageName(ctx);
        this.userId = userId;
        this.apiKey = apiKey;
        deviceInfo = DevInfo(ctx);
        deviceInfoMd5 = Md5(deviceInfo);
        deviceId = DeviceId(ctx);
        devName = "";
        devModel = android.os.Build.MANUFACTURER + " " + Build.MODEL;
        osName = "Android";
        osVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
        target = Target(ctx);
        telephonyId = TelephonyId(ctx);
        this.adId = adId;
    }

    private static final String TAG = "AndroidData";

    /**
     * Reads each public field with get(null), which works only for static fields; a public
     * instance field throws and is logged and skipped. A null static value is written as an empty
     * string, so each readable public static field appears as a key.
     */
    private JSONObject GetFields(Class cls) {
        JSONObject root = new JSONObject();
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (Modifier.isPublic(f.getModifiers())) {
                try {
                    Object o = f.get(null);
                    if (null != o) {
                        root.put(f.getName(), o);
                    }
                    else {
                        root.put(f.getName(), "");
                    }
                } catch (JSONException e) {
                    Diag.w(TAG, "Error creating json");
                } catch (Exception e) {
                    Diag.w(LOG_AREA, "Error getting fields: " + e);
                }
            }
        }
        return root;
    }

    /**
     * Keys drop the first three characters of the method name, so getVendor becomes "Vendor". Only
     * methods declared on the object's own class are seen, not inherited ones. Null results and
     * getters that throw become "", strings are stored as returned, and other values go through
     * toString, so a float of 19.6 becomes "19.6".
     */
    private JSONObject GetGetters(Object obj, List<String> exclude) {
        JSONObject root = new JSONObject();

        Method[] methods = obj.getClass().getDeclaredMethods();
        for (Method method : methods) {
            String name = method.getName().substring(3);
            if (IsGetter(method) && !ShouldExclude(name, exclude)) {
                String value = "";
                try {

                    Class<?> returnClass = method.getReturnType();
                    Object result = method.invoke(obj);
                    if (null == result) {
                        value = "";
                    }
                    else if (returnClass.equals(String.class)) {
                        value = (String)result;    // getClass would report Object here, so the declared return type is used
                    }
                    else {
                        value = result.toString();
                    }

                } catch (Exception e) {
                    // a failing getter is stored as an empty value
                }

                if (null == value) {
                    value = "";
                }

                try {
                    root.put(name, value);
                } catch (JSONException e) {
                    Diag.w(TAG, "Error creating json");
                }
            }
        }
        return root;
    }

    private JSONObject GetGetters(Object obj) {
        ArrayList<String> exclude = new ArrayList<>();
        return GetGetters(obj, exclude);
    }

    /**
     * Keys are sensor names, so two sensors sharing a name leave only the later one, because put
     * replaces the earlier value. A JSONException ends the loop but keeps the sensors added so
     * far.
     */
    private JSONObject GetSensors(Context ctx) {

        JSONObject root = new JSONObject();
        SensorManager sensorMgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        try {
            for (Sensor s : sensorMgr.getSensorList(Sensor.TYPE_ALL)) {
                JSONObject json = GetGetters(s);
                root.put(s.getName(), json);
            }
        } catch (JSONException e) {
            Diag.w(TAG, "Error creating json");
        }

        return root;
    }

    /**
     * Accepts public methods whose name starts with get and that take no parameters. Names
     * starting with getUAField or getMmsU are rejected regardless.
     */
    private boolean IsGetter(Method method){
        if (!Modifier.isPublic(method.getModifiers())) {
            return false;
        }

        if (!method.getName().startsWith("get")) {
            return false;
        }

        // skip the UA and MMS UA getters
        if (method.getName().startsWith("getUAField") || method.getName().startsWith("getMmsU")) {
            return false;
        }

        if (method.getParameterTypes().length != 0) {
            return false;
        }

        return true;
    }

    /**
     * Throws IllegalStateException if the app's own package info cannot be read, which Build turns
     * into OnFail.
     */
    static String PackageName(Context ctx) {
        ApplicationInfo ai;
        try {
            ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to read package info missing");
        }

        return ai.packageName;
    }

    /**
     * Reads the build target from the manifest meta-data.
     *
     * @param ctx The app context
     * @return The configured target, or "REL" if none is set
     */
    public static String Target(Context ctx) {
        ApplicationInfo ai;
        try {
            ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to read package info missing");
        }

        // metaData is null when the manifest declares no meta-data. A missing or empty value falls
        // back to "REL".
        String target = ai.metaData == null ? null : (String) ai.metaData.get("com.tourmalinelabs.target");

        if (target == null || target.isEmpty()) {
            target = "REL";
        }

        return target;
    }

    /**
     * MD5 yields 16 bytes, which Base64.DEFAULT encodes as 24 characters plus a trailing newline.
     * The input bytes use the platform default charset, and any failure leaves an empty string.
     */
    private String Md5(String str) {
        String b645 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] digest = md.digest();

            b645 = Base64.encodeToString(digest, Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return b645;
    }

    /**
     * nameUUIDFromBytes builds a name-based UUID from the MD5 of the id's UTF-8 bytes, so the same
     * android id always maps to the same value. The random UUID survives only if encoding fails,
     * and the result is upper-cased.
     */
    static String DeviceId(Context ctx) {

        String androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");

        UUID uuid = UUID.randomUUID();

        try {
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return uuid.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Returns an empty string when READ_PHONE_STATE is not granted, when the id is null or when
     * the call throws SecurityException.
     */
    @SuppressLint("HardwareIds")  // android warning
    String TelephonyId(Context ctx) {

        String imeiSerialNum = "";
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Diag.d(TAG, "No permissions for telephony id, returning null.");
        }
        else {
            Diag.d(TAG, "Permissions available for telephony");
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String id = telephonyManager.getDeviceId();
                if (id != null) {
                    imeiSerialNum = id;
                }
            } catch (SecurityException e) {
                Diag.w(TAG, "Telephony id not available", e);
            }
        }
        return imeiSerialNum;
    }

    /**
     * Uses a prefix match: any entry that str starts with excludes it. An empty list, as passed by
     * the one-argument GetGetters, excludes nothing.
     */
    private boolean ShouldExclude(String str, List<String> exclude) {

        for (String s : exclude) {
            if (str.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Top-level keys are OS, BuildConfig, Build, Version and Sensors. A JSONException stops at the
     * failing key, and the JSON built so far is still returned.
     */
    private String DevInfo(Context ctx) {
        JSONObject root = new JSONObject();

        try {
            root.put("OS", "Android");
            root.put("BuildConfig", GetFields(BuildConfig.class));
            root.put("Build", GetFields(Build.class));
            root.put("Version", GetFields(Build.VERSION.class));
            root.put("Sensors", GetSensors(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }
}
