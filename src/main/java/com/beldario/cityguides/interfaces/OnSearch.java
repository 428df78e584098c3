/*
 * Callbacks a search helper uses to drive its screen: loader visibility, the pending query,
 * results or no results, address search and saving a point to the user database. Analytics events
 * go through the inherited sendEvent.
 */
package com.beldario.cityguides.interfaces;

/**
 * The search helper's calls into the search screen (SearchInOneActivity).
 */
public interface OnSearch extends OnEventSend {
    void setLoaderVisibility(int visibility);

    void setGetMarkersFromSearch(boolean bool);

    void checkNoQueryType();

    void searchPressFromKeyboard();

    String getTempQuery();

    void setTempQuery(String query);

    boolean isSearchClosed();

    void setAdapter();

    void showNoResults();

    void searchByAddress(String query);

    String savePointInUserDb(String lat, String lon, String tips, String lat1, String lon1);

    void refreshAllPossibleFragments();
}
