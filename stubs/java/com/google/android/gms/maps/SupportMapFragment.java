// Stand-in for the Google Play services maps client (com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

/** The map fragment type; the code only keeps a reference to one and removes it. */
public class SupportMapFragment extends Fragment {
}
