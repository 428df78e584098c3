package com.beldario.cityguides.activities;

/**
 * Holds the server key that Settings appends to the main-menu URL. The real key is hidden in the
 * product; this build keeps a placeholder, like the code's other keys.
 */
public class KeyHelper {

    private static final String TAG = "KeyHelper";

    public static String getKey() {
        return "YOUR_SERVER_KEY";
    }
}
