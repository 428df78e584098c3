// Stand-in for the Firebase core library (com.google.firebase.FirebaseApp).
package com.google.firebase;

import android.content.Context;

/**
 * The app that the Firebase stand-ins serve: the application of this process, as the real
 * library finds it at start-up without being told.
 */
public final class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The default app; IllegalStateException outside an Android application. */
    public static FirebaseApp getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application != null) return new FirebaseApp((Context) application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process", e);
        }
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public Context getApplicationContext() {
        return context;
    }
}
