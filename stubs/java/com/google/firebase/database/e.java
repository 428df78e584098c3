// Stand-in for the Firebase Realtime Database: "e" is the obfuscated name of DatabaseReference
// that sale/SaleActivity imports (com.google.firebase.database.e).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

/** DatabaseReference under its obfuscated name: a(String) is child, a(Object) setValue, b() removeValue. */
public interface e {
    e a(String path);

    Task<Void> a(Object value);

    Task<Void> b();
}
