// Stand-in for the Google Play services sign-in client (com.google.android.gms.auth.api.signin.GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

/**
 * A Google account that signed in. Its id token is the account's e-mail address, which the
 * Firebase Auth stand-in (GoogleAuthProvider credential) reads back.
 */
public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getIdToken() {
        return email;
    }
}
