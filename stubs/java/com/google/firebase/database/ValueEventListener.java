// Stand-in for the Firebase Realtime Database (com.google.firebase.database.ValueEventListener).
package com.google.firebase.database;

/** Receives the data at a location. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
