/*
 * Activity that finishes in onCreate, so starting it shows no screen.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        finish();


    }
}
