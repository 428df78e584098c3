// Stand-in for the Google Play Billing Library (com.android.billingclient.api.Purchase).
package com.android.billingclient.api;

import java.util.List;

/** A product that the user owns. */
public final class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The owned purchases and the response code of the query. */
    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
