// Stand-in for the Firebase Realtime Database (com.google.firebase.database.DatabaseException).
package com.google.firebase.database;

/** Thrown when a value cannot be stored or cannot be read as the class asked for. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
