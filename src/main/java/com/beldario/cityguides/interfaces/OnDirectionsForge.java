package com.beldario.cityguides.interfaces;

/**
 * The offline map's calls into its screen while a route is built and shown.
 */
public interface OnDirectionsForge {
    void showBigCircle(int type);

    void showRouteInfo();

    void showRouteLoader();

    void hideRouteInfo();

    void setRouteDistance(String distance);
}
