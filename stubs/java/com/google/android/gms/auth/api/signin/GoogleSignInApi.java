// Stand-in for the Google Play services sign-in client (com.google.android.gms.auth.api.signin.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Google sign-in as the device does it: the sign-in intent is the system's account chooser for
 * Google accounts, and its result (the chosen account's name) is the signed-in account.
 */
public class GoogleSignInApi {
    private static final String TAG = "GoogleSignInApi";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GOOGLE_ACCOUNT_TYPE},
                null, null, null, null);
    }

    /** Null without data; a cancelled result when no account was chosen. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Log.d(TAG, "chosen account: " + name);
        if (name == null) return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign in cancelled"));
        return new GoogleSignInResult(new GoogleSignInAccount(name), Status.RESULT_SUCCESS);
    }
}
