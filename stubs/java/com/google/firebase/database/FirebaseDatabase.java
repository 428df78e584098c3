// Stand-in for the Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase).
package com.google.firebase.database;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The database: one JSON tree kept in the app's files (firebase/database.json), read and written
 * through references. Its URL names no host that is reached.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Context context;
    private final LocalTree tree;

    private FirebaseDatabase(Context context) {
        this.context = context;
        this.tree = new LocalTree(new File(context.getFilesDir(), "firebase/database.json"),
                "https://" + context.getPackageName().replace('.', '-') + ".firebaseio.com");
    }

    public static synchronized FirebaseDatabase getInstance() {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(tree, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** The reference of a URL made by DatabaseReference.toString. */
    public DatabaseReference getReferenceFromUrl(String url) {
        if (!url.startsWith(tree.url)) {
            throw new DatabaseException("Invalid URL (" + url + "), expected one of " + tree.url);
        }
        List<String> path = new ArrayList<>();
        for (String segment : LocalTree.split(url.substring(tree.url.length()))) path.add(Uri.decode(segment));
        return new DatabaseReference(tree, path);
    }
}
