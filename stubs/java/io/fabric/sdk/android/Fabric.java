// Stand-in for Fabric (io.fabric.sdk.android.Fabric).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Starts kits; the stand-in logs which. */
public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.d(TAG, "started " + kit.getClass().getSimpleName());
        return new Fabric();
    }
}
