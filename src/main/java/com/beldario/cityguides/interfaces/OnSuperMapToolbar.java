package com.beldario.cityguides.interfaces;

/**
 * A map screen whose toolbar the offline map hides and shows.
 */
public interface OnSuperMapToolbar {
    void hideToolbar();

    void showToolbar();
}
