// Stand-in for the Google Play services tasks API (com.google.android.gms.tasks.Tasks).
package com.google.android.gms.tasks;

/** Makes completed tasks. */
public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(exception);
    }
}
