/*
 * Shows the empty favourite star, counts favourites in the local UserTable, and writes or deletes
 * a point's favourite flag together with a stored copy of the point in the Firebase Realtime
 * Database. setPoiStatus and setAttractionsStatus both lead into setStatus. setStatus builds both
 * database paths from the user id, the app id from Settings, the zone and the point's server id.
 * setStarColorWhite must be called before setFavBtn for the white tint to apply.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.beldario.cityguides.database.UserTable;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Marker;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The star of the marker and attraction lists: keeps a user's favourite points in Firebase
 * (favorites/uid/appId/{poi,attractions}/serverId, with the point itself under user-points/...)
 * and counts the favourites kept on the device.
 */
public class FavoriteHelper {

    private static final String TAG = "FavoriteHelper";
    private final Context context;
    private final int starOffRes;
    /**
     * Defaults to false, so the star keeps its drawable's own colours unless the caller opts in.
     */
    private boolean starColorWhite;

    public FavoriteHelper(Context context, int starOnRes, int starOffRes) {
        this.context = context;
        this.starOffRes = starOffRes;
    }

    public void setStarColorWhite(boolean starColorWhite) {
        this.starColorWhite = starColorWhite;
    }

    /** Shows the empty star until the favourites are known. */
    public void setFavBtn(ImageView favoriteButton) {
        favoriteButton.setImageResource(starOffRes);
        if (starColorWhite) {
            favoriteButton.setColorFilter(Color.WHITE);
        }
    }

    /** Favourite points kept on the device (user_db markers with favorite=1). */
    public int getFavoriteCount() {
        UserTable userTable = new UserTable(context);
        // Only the id column is fetched; the count is the size of the returned list.
        int count = userTable.select(new String[]{"id"}, "favorite=?", new String[]{"1"}).size();
        // The table is closed right after the query, so each call opens and closes the database.
        userTable.closeDatabase();
        return count;
    }

    public void setPoiStatus(String userId, Marker marker, boolean isFavorite) {
        setStatus(userId, "poi", marker.getServerId(), marker, isFavorite);
    }

    public void setAttractionsStatus(String userId, Attraction attraction, boolean isFavorite) {
        setStatus(userId, "attractions", attraction.getServerId(), attraction, isFavorite);
    }

    private void setStatus(String userId, String zone, String serverId, Object point, boolean isFavorite) {
        Log.d(TAG, "setStatus " + zone + " " + serverId + " " + isFavorite);
        String appId = new Settings().getAppId(context);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference favorite = root.child("favorites").child(userId).child(appId).child(zone).child(serverId);
        DatabaseReference userPoint = root.child("user-points").child(userId).child(appId).child(zone).child(serverId);
        // Both nodes change together. Adding sets the flag to true and stores the whole Marker or
        // Attraction object, which Firebase maps from its public fields and getters. Removing
        // deletes both nodes.
        if (isFavorite) {
            favorite.setValue(true);
            userPoint.setValue(point);
        } else {
            favorite.removeValue();
            userPoint.removeValue();
        }
    }
}
