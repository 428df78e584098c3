// Stand-in for Firebase Auth (com.google.firebase.auth.AuthResult).
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public final class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
