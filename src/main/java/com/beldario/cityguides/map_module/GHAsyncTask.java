package com.beldario.cityguides.map_module;

import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask for GraphHopper work: saveDoInBackground may throw, and the error is kept for
 * onPostExecute (hasError, getErrorMessage) instead of crashing the worker thread.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    private static final String TAG = "GHAsyncTask";
    private Throwable error;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            Log.d(TAG, "error", t);
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        return error == null ? "" : String.valueOf(error.getMessage());
    }
}
