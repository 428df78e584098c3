// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth).
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sign-in kept on the device: a credential signs its account in, the user stays signed in (in the
 * app's preferences) until signOut, and the same account always gets the same uid. Auth state
 * listeners are called on the main thread when added and on each sign-in and sign-out.
 */
public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final String PREFS = "com.google.firebase.auth.stand-in";
    private static FirebaseAuth instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FirebaseAuth(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        if (uid == null) return null;
        return new FirebaseUser(uid, prefs.getString("email", ""), prefs.getString("provider", ""));
    }

    /** Fails for a credential without an account (an empty id token). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed"));
        }
        // Any non-empty token signs in here with no check, while Firebase Auth first verifies the
        // credential with its backend.
        String uid = UUID.nameUUIDFromBytes((credential.provider + ":" + credential.idToken)
                .getBytes(Charset.forName("UTF-8"))).toString().replace("-", "").substring(0, 28);
        // In this stub the id token itself is stored as the email, while Firebase takes the email
        // from the account that the token belongs to.
        prefs.edit().putString("uid", uid).putString("email", credential.idToken)
                .putString("provider", credential.provider).apply();
        Log.d(TAG, "signed in " + uid);
        notifyListeners();
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        prefs.edit().clear().apply();
        Log.d(TAG, "signed out");
        notifyListeners();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) post(listener);
    }

    private void post(final AuthStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
