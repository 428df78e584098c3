package com.evrotro.hotels.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.roomorama.caldroid.CaldroidFragment;

/**
 * The calendar of the stay dates, shown over the hotel list; it hides the list's menu while open.
 */
public class CalendarFragment extends CaldroidFragment {

    private static final String TAG = "CalendarFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }
}
