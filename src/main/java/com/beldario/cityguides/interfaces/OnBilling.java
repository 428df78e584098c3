package com.beldario.cityguides.interfaces;

/**
 * What the billing query tells its screen when the user turns out to be premium.
 */
public interface OnBilling {
    void hideBuyFromDrawer();

    void closeAds();
}
