package com.evrotro.hotels.activities;

import com.evrotro.hotels.Hotel;

import java.util.ArrayList;

/**
 * The layer of the hotel screen that holds the hotel data; its fragments (map, filter) read the
 * hotels and hand back a filtered list through OnDbListener.
 */
public abstract class DbActivity extends FragmentHelperActivity {

    private static final String TAG = "DbActivity";

    public interface OnDbListener {
        ArrayList<Hotel> getData();

        void setFilteredData(ArrayList<Hotel> hotels);
    }
}
