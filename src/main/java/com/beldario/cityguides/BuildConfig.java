package com.beldario.cityguides;

/**
 * The build's constants, as Gradle would generate them for the release build (the SDK reports
 * them in its device info).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.beldario.cityguides";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
