/*
 * Declares an empty fragment with no view or behavior of its own.
 */
package com.beldario.cityguides.fragments;

import android.support.v4.app.Fragment;

public class FavoritesMarkersFragment extends Fragment {
}
