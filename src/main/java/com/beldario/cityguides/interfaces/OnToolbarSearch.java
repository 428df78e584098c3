/*
 * Callbacks a toolbar search uses to reshape its map screen: bar icon and menu, catalog, top
 * circles, tourist mode and route info.
 */
package com.beldario.cityguides.interfaces;

/**
 * The toolbar search's calls into its map screen.
 */
public interface OnToolbarSearch {
    void searchFinished();

    void showCatalog(boolean show);

    void hideTopCircles(boolean hide);

    void setArrowIconToBar();

    void showTouristMode(String mode);

    void showRouteInfo();

    void showTopCircles(boolean show);

    void setToolbarMenuVisibility(boolean visible);

    void setDefIconToBar();
}
