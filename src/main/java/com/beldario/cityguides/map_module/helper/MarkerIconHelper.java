package com.beldario.cityguides.map_module.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.Helper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Icons of the offline map's markers: a pin for a point, a star for a favourite, and the
 * attraction's own photo (the local copy, else the icon_url when online) as a small square.
 * Every drawable has an intrinsic size, as mapsforge needs to make a bitmap of it.
 */
public class MarkerIconHelper {

    private static final String TAG = "MarkerIconHelper";
    private static final int ATTRACTION_ICON_DP = 40;
    private final Context context;

    public MarkerIconHelper(Context context) {
        this.context = context;
    }

    /** The point pin; its tip is the bottom middle. */
    public Drawable getDrawableIcon(HashMap<String, String> item) {
        return context.getResources().getDrawable(R.drawable.map_marker_pin);
    }

    /** The favourite star, centred on the point. */
    public Drawable getFavIcon() {
        return context.getResources().getDrawable(R.drawable.map_marker_favorite);
    }

    /**
     * The attraction's photo pics/appId/690/serverId.jpg, else iconUrl when online, else the pin.
     * Runs on a worker thread (the download is synchronous).
     */
    public Drawable getDrawableIconForAttractions(HashMap<String, String> item, boolean internetAvailable,
                                                  String appId, String iconUrl) {
        int size = (int) (ATTRACTION_ICON_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = null;
        File file = new File(new Helper(context).getMobotexFolder() + "pics/" + appId + "/690/"
                + item.get("server_id") + ".jpg");
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } else if (internetAvailable) {
            try {
                bitmap = Picasso.with(context).load(iconUrl).get();
            } catch (IOException e) {
                Log.d(TAG, "icon not loaded: " + iconUrl);
            }
        }
        if (bitmap == null) {
            return getDrawableIcon(item);
        }
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
    }
}
