package com.evrotro.hotels.interfaces;

/**
 * The host of a hotel detail: closes the detail and starts a new search from it.
 */
public interface OnDetailHotelListener {

    void closeHotelDetailFragment();

    void startNewSearch();
}
