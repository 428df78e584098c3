// Stand-in for the Google Play Billing Library (com.android.billingclient.api.BillingClient).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store as on a device where nothing can be bought: the connection is set up, the owned
 * purchases are none, and a purchase flow ends with BILLING_UNAVAILABLE. Only a test may give the
 * user a purchase, with setPurchasedForTest.
 */
public final class BillingClient {
    private static final String TAG = "BillingClient";
    private static final Set<String> owned = new HashSet<>();
    private static Context ownedApp;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the user of this application owns the sku from now on. */
    public static synchronized void setPurchasedForTest(Context context, String sku) {
        ownedSkus(context).add(sku);
    }

    private static synchronized Set<String> ownedSkus(Context context) {
        if (context.getApplicationContext() != ownedApp) {
            owned.clear();
            ownedApp = context.getApplicationContext();
        }
        return owned;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : owned) purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** Nothing can be paid here: the listener gets BILLING_UNAVAILABLE. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow " + params.sku + ": billing unavailable");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
            }
        });
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    /** Response codes. */
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponse() {
        }
    }

    /** Kinds of products. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Builds a client. */
    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            ownedSkus(context);
            return new BillingClient(listener);
        }
    }
}
