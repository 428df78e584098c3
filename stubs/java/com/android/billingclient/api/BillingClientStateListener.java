// Stand-in for the Google Play Billing Library (com.android.billingclient.api.BillingClientStateListener).
package com.android.billingclient.api;

/** Told when the connection to the store is set up. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
