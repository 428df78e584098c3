package com.beldario.cityguides.helper;

/**
 * Holds the Bing Maps REST key that the address search sends. The real key is hidden in the
 * product; this build keeps a placeholder, like the code's other keys.
 */
public class BingKeys {

    private static final String TAG = "BingKeys";

    public static String getKey() {
        return "YOUR_BING_MAPS_KEY";
    }
}
