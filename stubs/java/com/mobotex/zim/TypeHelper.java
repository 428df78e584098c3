// Stand-in for the not-served com.mobotex.zim library: icons of guide chapter types.
package com.mobotex.zim;

/**
 * Gives the icon of a guide chapter type (framework icons; info for unknown types).
 */
public class TypeHelper {

    private static final String TAG = "TypeHelper";

    public static int getIconByType(String type) {
        if (type == null) {
            return android.R.drawable.ic_menu_info_details;
        }
        switch (type) {
            case "history":
                return android.R.drawable.ic_menu_recent_history;
            case "map":
            case "transport":
                return android.R.drawable.ic_menu_mapmode;
            case "photo":
            case "see":
                return android.R.drawable.ic_menu_gallery;
            case "phone":
            case "contacts":
                return android.R.drawable.ic_menu_call;
            default:
                return android.R.drawable.ic_menu_info_details;
        }
    }
}
