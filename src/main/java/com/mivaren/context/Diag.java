package com.mivaren.context;

import android.util.Log;

/**
 * The SDK's logger: writes each message to the Android log under the area that sent it.
 */
public class Diag {

    public static void d(String area, String msg) {
        Log.d(area, msg);
    }

    public static void d(String area, String msg, Throwable t) {
        Log.d(area, msg, t);
    }

    public static void i(String area, String msg) {
        Log.i(area, msg);
    }

    public static void w(String area, String msg) {
        Log.w(area, msg);
    }

    public static void w(String area, String msg, Throwable t) {
        Log.w(area, msg, t);
    }

    public static void e(String area, String msg) {
        Log.e(area, msg);
    }

    public static void e(String area, String msg, Throwable t) {
        Log.e(area, msg, t);
    }
}
