package com.beldario.cityguides.interfaces;

/**
 * A screen that tells a signed-out user to sign in (e.g. when a favourite star is tapped).
 */
public interface OnNoSignIn {
    void showNoEnterSnackBar();
}
