package com.beldario.cityguides.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.interfaces.OnBilling;

import java.util.List;

/**
 * Offline-map purchase through the store's billing client: asks which products the user owns,
 * starts a purchase and, when one of the map products is owned, marks the user premium, tells
 * the screen (OnBilling) and the subclass (saveUserStatusToServer).
 */
public abstract class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingHelper";
    private final Activity activity;
    private final String from;
    private final BillingClient billingClient;
    private OnBilling onBilling;
    private AlertDialog buyDialog;
    private boolean connected;

    /** isPurchaseScreen: the screen is opened to buy (sale, routing), else a status check. */
    public BillingHelper(Activity activity, boolean isPurchaseScreen, String from) {
        this.activity = activity;
        this.from = from;
        Log.d(TAG, "from " + from + ", purchase screen " + isPurchaseScreen);
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
    }

    public abstract void saveUserStatusToServer(boolean isPremium);

    public void setOnBilling(OnBilling onBilling) {
        this.onBilling = onBilling;
    }

    /** Connects to the store and checks the owned products. */
    public void makeNetworkQuery() {
        if (connected) {
            queryOwned();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                connected = responseCode == BillingClient.BillingResponse.OK;
                if (connected) {
                    queryOwned();
                }
            }
        });
    }

    private void queryOwned() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            checkPurchases(result.getPurchasesList());
        }
    }

    private void checkPurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (Settings.MAP_SKU.equals(purchase.getSku()) || Settings.MAP_SKU_SALE.equals(purchase.getSku())) {
                Log.d(TAG, "premium: " + purchase.getSku());
                Prefs.setUserAsPremium();
                saveUserStatusToServer(true);
                if (onBilling != null) {
                    onBilling.hideBuyFromDrawer();
                    onBilling.closeAds();
                }
                if (buyDialog != null) {
                    buyDialog.dismiss();
                }
                return;
            }
        }
    }

    /** Starts the purchase of the map product; isTour buys the sale product. */
    public void buyPressed(boolean isTour) {
        String sku = isTour ? Settings.MAP_SKU_SALE : Settings.MAP_SKU;
        Log.d(TAG, "buy " + sku + " from " + from);
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSku(sku).setType(BillingClient.SkuType.INAPP).build());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            checkPurchases(purchases);
        }
    }

    /** Result of the store's purchase screen (request 1001): a success re-reads the owned products. */
    public void activityGetResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            makeNetworkQuery();
        }
    }

    /** Dismisses the buy dialog as soon as the user turns out to be premium. */
    public void queryIsUserPremium(AlertDialog dialog) {
        buyDialog = dialog;
        makeNetworkQuery();
    }

    public void stopService() {
        billingClient.endConnection();
        connected = false;
    }
}
