package com.evrotro.hotels.interfaces;

/**
 * A screen whose toolbar a detail fragment fades in and titles as its content scrolls.
 */
public interface DesignActivityInterface {

    /** Sets the toolbar background to the screen's colour with this alpha (0..255). */
    void changeToolbarAlpha(int alpha);

    void setToolbarTitle(String title);
}
