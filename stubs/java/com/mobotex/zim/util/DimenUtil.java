// Stand-in for the not-served com.mobotex.zim library: dp to pixel conversion.
package com.mobotex.zim.util;

import android.content.res.Resources;

/**
 * Converts dp to pixels with the system display density.
 */
public class DimenUtil {

    private static final String TAG = "DimenUtil";

    public static int roundedDpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
