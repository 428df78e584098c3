// Stand-in for the Firebase Realtime Database (com.google.firebase.database.DatabaseError).
package com.google.firebase.database;

/**
 * A failed read. The local database has no access rules and no network, so it never fails a
 * read; the class is here for the listeners' signature.
 */
public final class DatabaseError {
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
