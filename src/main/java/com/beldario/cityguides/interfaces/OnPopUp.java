package com.beldario.cityguides.interfaces;

/**
 * A screen that closes the pop-up page laid over it.
 */
public interface OnPopUp {
    void closePopUpFragment(boolean needSendEvent);

    void closeFragment();
}
