// Stand-in for Firebase Auth (com.google.firebase.auth.AuthResult).
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public final class AuthResult {
    AuthResult() {
    }
}
