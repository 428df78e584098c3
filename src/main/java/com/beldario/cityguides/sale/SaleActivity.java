/*
 * Shows a sale screen whose single button starts an in-app purchase through BillingHelper and
 * mirrors the purchase state to Firebase Realtime Database. onCreate fixes the user id and product
 * key before building the helper, whose saveUserStatusToServer override routes into
 * saveUserStatus. Billing results come back through onActivityResult for request code 1001, and
 * Flurry events and sessions bracket the screen between onStart and onStop.
 */
package com.beldario.cityguides.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides.R;
import com.beldario.cityguides.billing.BillingHelper;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class SaleActivity extends AppCompatActivity implements View.OnClickListener {
    BillingHelper billingHelper;
    /**
     * Empty rather than null when FirebaseUtil returns no id, so saveUserStatus can call isEmpty
     * without a null check.
     */
    protected String userId = "";
    protected String productKey = "";
    protected DatabaseReference databaseReference;

    private void startPurchase() {
        boolean isTour = true;
        billingHelper.buyPressed(isTour);
    }

    private void saveUserStatus(boolean status) {
        // Signed out (empty userId) nothing is written. Both branches address the same
        // premium_users/userId/productKey path.
        if (!userId.isEmpty()) {
            if (status) {
                databaseReference.child("premium_users").child(userId).child(productKey)
                        .setValue(true);
            } else {
                databaseReference.child("premium_users").child(userId).child(productKey)
                            .removeValue();
            }
        }
    }

    /**
     * Flurry gets a one-entry map; a null or empty value is replaced with "load", so logEvent("x",
     * "k", null) sends {k=load}.
     */
    public void logEvent(String eventStr, String key, String value) {
        if (value == null || value.isEmpty()) value = "load";

        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        FlurryAgent.logEvent(eventStr, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are dropped without reaching the billing helper.
        if (requestCode == 1001) {
            billingHelper.activityGetResult(resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.sale_button:
                logEvent("sale", "buy click", "loads");
                startPurchase();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sale);
        String uid = FirebaseUtil.getUserId();
        userId = uid == null ? "" : uid;
        productKey = Settings.MAP_SKU_SALE;
        databaseReference = FirebaseDatabase.getInstance().getReference();

        Button button = (Button) this.findViewById(R.id.sale_button);
        if (button != null) button.setOnClickListener(this);

        // The anonymous subclass is created after userId, productKey and databaseReference are
        // set, because its override writes through them.
        billingHelper = new BillingHelper(this, true, "sale") {
            @Override
            public void saveUserStatusToServer(boolean status) {
                saveUserStatus(status);
            }
        };

        logEvent("buy", "sale", "show");
        billingHelper.makeNetworkQuery();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
