// Stand-in for mapsforge-map-android-extras (org.mapsforge.map.android.util.AndroidSupportUtil),
// which Maven Central does not serve.
package org.mapsforge.map.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/** Runtime permission checks for the location overlay. */
public final class AndroidSupportUtil {
    private AndroidSupportUtil() {
    }

    /** True when fine location must still be asked for at run time (Android 6 and later). */
    public static boolean runtimePermissionRequiredForAccessFineLocation(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /** True when there are results and every one is a grant. */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) return false;
        for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }
}
