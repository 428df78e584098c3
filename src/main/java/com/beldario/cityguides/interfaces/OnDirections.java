package com.beldario.cityguides.interfaces;

/**
 * The routing panel's calls into its map screen (SuperDirectionsActivity): choosing the start and
 * end points and building the route.
 */
public interface OnDirections {
    void rotateDirection();

    void showCircles();

    void openDirectionFragment(boolean isLoadCSV);

    void closeDirectionFragment();

    void loadStartHistory();

    void loadEndHistory();

    void clickAtStartButton();

    void clickAtEndButton();

    boolean clickAtGenerateButton();

    void setNewDataToEndRoute(double latitude, double longitude, String name);

    void openSearchActivity(boolean isStart);

    void setMyLocation(boolean isStart);

    void openFavorites(boolean isStart);
}
