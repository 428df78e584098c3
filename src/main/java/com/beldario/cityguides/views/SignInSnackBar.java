package com.beldario.cityguides.views;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.SplashActivity;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helpers.NoInternetSnack;

/**
 * Tells a signed-out user that favourites need a sign-in; its action opens the sign-in of the
 * splash screen. Offline, the no-internet snackbar shows instead.
 */
public class SignInSnackBar {

    private static final String TAG = "SignInSnackBar";

    public void createAndShowSnack(final View parent, Helper helper) {
        if (!helper.isInternetAvailable()) {
            new NoInternetSnack(parent).show();
            return;
        }
        Log.d(TAG, "show");
        Snackbar.make(parent, R.string.sign_in_for_favorites, Snackbar.LENGTH_LONG)
                .setAction(R.string.sign_in, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent.getContext().startActivity(new Intent(parent.getContext(), SplashActivity.class));
                    }
                }).show();
    }
}
