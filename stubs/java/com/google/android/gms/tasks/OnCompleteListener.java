// Stand-in for the Google Play services tasks API (com.google.android.gms.tasks.OnCompleteListener).
package com.google.android.gms.tasks;

/** Called when a Task completes, successfully or not. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
