// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser).
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** The signed-in user. Accounts from the device have no photo. */
public final class FirebaseUser {
    private final String uid;
    private final String email;
    private final String provider;

    FirebaseUser(String uid, String email, String provider) {
        this.uid = uid;
        this.email = email;
        this.provider = provider;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The part of the e-mail address before '@'. */
    public String getDisplayName() {
        return email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public List<String> getProviders() {
        return Collections.singletonList(provider);
    }
}
