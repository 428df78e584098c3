// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** The crash reporting kit; crashes are left to the log here. */
public class Crashlytics extends Kit {
}
