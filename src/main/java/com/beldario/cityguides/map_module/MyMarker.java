package com.beldario.cityguides.map_module;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

import java.util.HashMap;

/**
 * A mapsforge marker that keeps the database row it shows, so a tap can open that row.
 */
public class MyMarker extends Marker {

    private static final String TAG = "MyMarker";
    private final HashMap<String, String> item;

    public MyMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset,
                    HashMap<String, String> item) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.item = item;
    }

    /** The row's server_id. */
    public String getServerId() {
        return item.get("server_id");
    }

    public HashMap<String, String> getItem() {
        return item;
    }
}
