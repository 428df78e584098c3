package com.beldario.cityguides.activities;

import com.evrotro.hotels.activities.HotelsMapActivity;

/**
 * The guide's name for the hotel search screen (started from the main screen with the guide's
 * colour as "main_color").
 */
public class HotelActivity extends HotelsMapActivity {

    private static final String TAG = "HotelActivity";
}
