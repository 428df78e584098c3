package com.beldario.cityguides.activities;

/**
 * The key of the guide API, sent with the main-menu request. The real key is not part of the
 * sources; this placeholder stands in for it, as the other keys in Settings do.
 */
public class KeyHelper {

    private static final String KEY = "GUIDE_API_KEY_PLACEHOLDER";

    public static String getKey() {
        return KEY;
    }
}
