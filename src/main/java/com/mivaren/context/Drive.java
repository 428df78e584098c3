package com.mivaren.context;

import org.json.JSONException;

/**
 * A trip: the Activity (of type TRANSPORTATION) that trip queries return.
 */
public class Drive extends Activity {

    /** Built by the engine from a trip's JSON text. */
    Drive(String json) throws JSONException {
        super(json);
    }
}
