// Stand-in for the Firebase Realtime Database (com.google.firebase.database.Query).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/** A location in the database to read from. */
public class Query {
    private static final String TAG = "Query";

    final LocalTree tree;
    final List<String> path;

    Query(LocalTree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    /** Hands the data at this location to the listener once, on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String key = path.isEmpty() ? null : path.get(path.size() - 1);
                listener.onDataChange(new DataSnapshot(key, tree.get(path)));
            }
        });
    }

    /** The local database is always in step with itself, so this only logs. */
    public void keepSynced(boolean keepSynced) {
        Log.d(TAG, "keepSynced " + keepSynced + " " + path);
    }
}
