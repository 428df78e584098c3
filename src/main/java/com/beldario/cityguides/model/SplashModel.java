package com.beldario.cityguides.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.services.SyncService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Splash model: waits out the splash pause and reports onFinish; after a sign-in it stores the
 * user's record, reads the user's premium status and reports onReady.
 */
public class SplashModel {
    private static final String TAG = "SplashModel";
    private final Context context;
    private OnFinishListener onFinishListener;

    /** Callbacks of the splash flow. */
    public interface OnFinishListener {
        void onFinish();

        void onReady();
    }

    public SplashModel(Context context) {
        this.context = context;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /** Calls onFinish on the main thread after the pause (seconds). */
    public void start(int pause) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onFinishListener.onFinish();
            }
        }, pause * 1000L);
    }

    /**
     * Writes users/&lt;uid&gt; (name, email), marks the user premium when premium_users/&lt;uid&gt;/&lt;sku&gt;
     * is true and not premium otherwise, starts the sync and always ends in onReady.
     */
    public void saveUserInfoInDbAndChecklPremiumAndStart(String appId) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            onFinishListener.onReady();
            return;
        }
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference userRef = root.child("users").child(user.getUid());
        userRef.child("name").setValue(user.getDisplayName());
        userRef.child("email").setValue(user.getEmail());
        context.startService(new Intent(context, SyncService.class));
        root.child("premium_users").child(user.getUid()).child(Settings.MAP_SKU)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (Boolean.TRUE.equals(dataSnapshot.getValue())) {
                            Prefs.setUserAsPremium();
                        } else {
                            Prefs.setUserAsNotPremium();
                        }
                        onFinishListener.onReady();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "premium not read: " + databaseError.getMessage());
                        onFinishListener.onReady();
                    }
                });
    }
}
