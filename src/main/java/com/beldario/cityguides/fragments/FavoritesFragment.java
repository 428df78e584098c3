/*
 * Shows the user's favorites in a RecyclerView and lets them open or remove items, with undo. The
 * host context must implement OnFavorites: taps call its detail openers, and swipes call its undo
 * snackbar. onCreateView asks the host for data. setFavorites, setOriginalFavorites and updateData
 * must then run before any tap or swipe, because the handlers read those lists and the adapter. A
 * swipe removes the item from the shown list and records its index in the original snapshot.
 * returnFav reinserts every pending removal and clears the record.
 */
package com.beldario.cityguides.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.FavAttractionsAdapter;
import com.beldario.cityguides.interfaces.OnFavorites;
import com.beldario.cityguides.listeners.RecyclerItemClickListener;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Favorite;
import com.beldario.cityguides.objects.Marker;

import java.util.ArrayList;
import java.util.Collections;

public class FavoritesFragment extends Fragment {
    private static final String TAG = "FavoritesAttracFragment";

    /**
     * Host callbacks, set in onAttach; null until the fragment is attached.
     */
    private OnFavorites onFavorites;
    private FavAttractionsAdapter favAttractionsAdapter;
    private RecyclerView recyclerView;
    private ArrayList<Favorite> favorites = null;

    /**
     * Private copy of the full list; removal indexes are measured against it.
     */
    private ArrayList<Favorite> originalFavorites = null;

    //убранные из списка избранных, хранятся для отмены удаления
    private ArrayList<Favorite> removedFavs = new ArrayList<>();
    private ArrayList<Integer> removedPositions = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the host that lacks the interface.
            onFavorites = (OnFavorites) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFavorite");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.favorite_attractions, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_attractions_rv);
        //click on RecyclerView items opens details
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        Favorite favorite = favorites.get(position);
                        // Type 0 is cast to Attraction and type 1 to Marker; any other type does
                        // nothing on tap.
                        if (favorite.getType() == 0) {
                            onFavorites.openDetailAttraction((Attraction) favorite);
                        }
                        if (favorite.getType() == 1) {
                            onFavorites.openDetailMarker((Marker) favorite);
                        }
                    }

                    @Override
                    public void onLongItemClick(View v, int position) {
                    }
                }));
        //swipe left or right removes an item
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag reordering is disabled; only swipes are handled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                int position = viewHolder.getAdapterPosition();
                Favorite current = favorites.get(position);
                // Stores the index in originalFavorites rather than in the shown list, so undo can
                // put the item back at its place in the full list.
                removedPositions.add(originalFavorites.indexOf(current));
                removedFavs.add(current);
                favorites.remove(position);
                favAttractionsAdapter.notifyDataSetChanged();
                // Passes the live pending lists, so several swipes before an undo accumulate in
                // one batch.
                onFavorites.showUndoSnackBar(removedFavs, removedPositions);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        onFavorites.getFavoritesAndUpdate(true);
        return rootView;
    }

    public void returnFav() {
        Log.d(TAG, "removedPositions.size() = " + removedPositions.size());
        Log.d(TAG, "removedFavs.size() = " + removedFavs.size());
        // Restores in ascending original index. For example, if original indexes 2 then 0 were
        // removed, item 0 goes back at 0, then item 2 at 2 (or at the end if the list is shorter).
        ArrayList<Integer> ascending = new ArrayList<>(removedPositions);
        Collections.sort(ascending);
        for (int position : ascending) {
            // Maps each sorted index back to the favorite removed at it, since the two pending
            // lists are kept in the same order.
            Favorite favorite = removedFavs.get(removedPositions.indexOf(position));
            Log.d(TAG, "position = " + position);
            Log.d(TAG, "name = " + favorite.getName());
            if (position < favorites.size()) {
                favorites.add(position, favorite);
            } else {
                favorites.add(favorite);
            }
        }
        // Emptied after restoring so a later undo does not reinsert the same items again.
        clearCache();
        favAttractionsAdapter.notifyDataSetChanged();
    }

    public void clearCache() {
        removedFavs.clear();
        removedPositions.clear();
    }

    public void setFavorites(ArrayList<Favorite> favorites) {
        // Keeps the caller's list itself, so swipes and undo change that same list.
        this.favorites = favorites;
    }

    public void setOriginalFavorites(ArrayList<Favorite> originalFavorites) {
        // Copied, so later edits to the caller's list do not shift the stored indexes.
        this.originalFavorites = new ArrayList<>(originalFavorites);
    }

    public void updateData() {
        // Builds a fresh adapter on each update instead of notifying the old one.
        favAttractionsAdapter = new FavAttractionsAdapter(getContext(), favorites);
        recyclerView.setAdapter(favAttractionsAdapter);
    }
}
