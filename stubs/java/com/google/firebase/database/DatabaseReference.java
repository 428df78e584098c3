// Stand-in for the Firebase Realtime Database (com.google.firebase.database.DatabaseReference).
package com.google.firebase.database;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** A location in the database to read, write and remove. */
public class DatabaseReference extends Query {

    DatabaseReference(LocalTree tree, List<String> path) {
        super(tree, path);
    }

    /** The location below this one; the path may hold several segments split by '/'. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalTree.split(pathString));
        return new DatabaseReference(tree, childPath);
    }

    /** A new child under a unique key that sorts after the earlier ones. */
    public DatabaseReference push() {
        return child(tree.pushId());
    }

    /** The last segment of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Stores the value here, replacing what was there: strings, booleans, numbers, maps, lists
     * and objects by their public getters and fields. Null removes the data.
     */
    public Task<Void> setValue(Object value) {
        tree.set(path, BeanMapper.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The location's URL, which FirebaseDatabase.getReferenceFromUrl accepts. */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(tree.url);
        for (String segment : path) url.append('/').append(Uri.encode(segment));
        return url.toString();
    }
}
