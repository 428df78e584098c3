package com.beldario.cityguides.billing;

import android.os.Bundle;
import android.util.Log;

import com.beldario.cityguides.sale.SaleActivity;

/**
 * The buy-premium screen opened from the drawer, routing and menu links (extra "from"): the
 * purchase screen of SaleActivity.
 */
public class BillingActivity extends SaleActivity {
    private static final String TAG = "BillingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "from " + getIntent().getStringExtra("from"));
    }
}
