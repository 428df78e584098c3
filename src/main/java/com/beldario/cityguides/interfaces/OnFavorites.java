/*
 * Callbacks the favourites list uses to open an attraction or marker detail page, to reload its
 * items, and to offer undo for removed favourites along with their ids.
 */
package com.beldario.cityguides.interfaces;

import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Favorite;
import com.beldario.cityguides.objects.Marker;

import java.util.ArrayList;

/**
 * The favourites list's calls into its screen (FavoritesActivity).
 */
public interface OnFavorites {
    void openDetailAttraction(Attraction attraction);

    void openDetailMarker(Marker marker);

    void getFavoritesAndUpdate(boolean isSetAdapter);

    void showUndoSnackBar(ArrayList<Favorite> removedFavs, ArrayList<Integer> ids);
}
