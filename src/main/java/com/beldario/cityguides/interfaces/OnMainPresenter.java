package com.beldario.cityguides.interfaces;

/**
 * The main screen's presenter, asked to reload the favourites strip.
 */
public interface OnMainPresenter {
    void refreshFavorites(boolean notice);
}
