// Stand-in for Firebase Auth (com.google.firebase.auth.AuthCredential).
package com.google.firebase.auth;

/** A proof of identity from a sign-in provider, handed to FirebaseAuth.signInWithCredential. */
public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
