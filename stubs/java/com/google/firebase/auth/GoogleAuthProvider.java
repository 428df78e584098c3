// Stand-in for Firebase Auth (com.google.firebase.auth.GoogleAuthProvider).
package com.google.firebase.auth;

/** Makes credentials from Google sign-in. */
public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /** The id token of a GoogleSignInAccount (the stand-in's token is the account's e-mail). */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
