/*
 * When a user id is present, turns on keepSynced for that user's favorites, user-points and
 * user_log paths in Firebase Realtime Database, then turns it off again ten seconds later. The
 * references are turned into URL strings and resolved again with getReferenceFromUrl. Because
 * RxJava's delay runs on another scheduler, subscribe returns right after the first step and the
 * switch-off happens later, after onHandleIntent has ended.
 */
package com.beldario.cityguides.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides.helper.FirebaseUtil;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class SyncService extends IntentService {
    private static final String TAG = "SyncService";

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String userId = FirebaseUtil.getUserId();
        // Without a signed-in user id nothing is changed.
        if(userId != null) {
            DatabaseReference favRef = FirebaseDatabase.getInstance().getReference("favorites/" + userId);
            DatabaseReference pointsRef = FirebaseDatabase.getInstance().getReference("user-points/" + userId);
            DatabaseReference logRef = FirebaseDatabase.getInstance().getReference("user_log/" + userId);
            String[] links = new String[]{favRef.toString(), pointsRef.toString(), logRef.toString()};
            Observable.just(true)
                    .map(aBoolean -> setLinksStatus(links, true))
                    .delay(10, TimeUnit.SECONDS)
                    .map(aBoolean -> setLinksStatus(links, false))
                    .subscribe();
        }
    }

    /**
     * Always returns true; the value only carries the Observable chain from one map step to the
     * next.
     */
    private boolean setLinksStatus(String[] links, boolean status){
        for (String link: links){
            Log.d(TAG, "Set status "+status+" for link: "+link);
            FirebaseDatabase.getInstance().getReferenceFromUrl(link).keepSynced(status);
        }
        return true;
    }
}
