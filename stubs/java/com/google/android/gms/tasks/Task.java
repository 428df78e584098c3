// Stand-in for the Google Play services tasks API (com.google.android.gms.tasks.Task).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of an asynchronous call: success, or the exception it failed with. The stand-ins complete their
 * tasks before handing them out (Tasks.forResult/forException); listeners are called on the main
 * thread.
 */
public final class Task<T> {
    private final Exception exception;

    Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
