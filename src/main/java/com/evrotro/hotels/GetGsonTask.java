package com.evrotro.hotels;

import android.content.Context;
import android.util.Log;

import com.beldario.cityguides.helper.MyAsyncTask;
import com.evrotro.hotels.activities.HotelsMapActivity;
import com.evrotro.hotels.activities.NetworkActivity;
import com.google.gson.JsonElement;

/**
 * Fetches one hotel search request and hands the answer to the screen by state: the start of a
 * search gives the search id, whose results are then polled; a results request gives the results,
 * or null when they are not ready (any non-2xx answer), which the screen retries.
 */
public class GetGsonTask extends MyAsyncTask {

    private static final String TAG = "GetGsonTask";

    public enum States { HotelsMapActivity, HotelsMapActivity2 }

    private final Context c;
    private final States state;

    public GetGsonTask(Context c, States state) {
        this.c = c;
        this.state = state;
    }

    @Override
    public void onSuccess(JsonElement jsonElement) {
        if (state == States.HotelsMapActivity) {
            String searchId = jsonElement.getAsJsonObject().get("searchId").getAsString();
            Log.d(TAG, "searchId = " + searchId);
            ((NetworkActivity) c).getResultsBySearchId(searchId, HotelsMapActivity.TIME);
        } else {
            ((NetworkActivity) c).showResult(jsonElement);
        }
    }

    @Override
    public void onError() {
        Log.d(TAG, "no answer, state " + state);
        if (state == States.HotelsMapActivity) {
            // The search did not start: back to the search header.
            ((NetworkActivity) c).closeSearchScrsvrFragment(true);
            ((NetworkActivity) c).showNoInternetSnack();
        } else {
            ((NetworkActivity) c).showResult(null);
        }
    }
}
