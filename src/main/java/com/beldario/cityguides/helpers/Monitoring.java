/*
 * Saves the monitoring mode in preferences as the ordinal of State under a single key. When
 * nothing has been stored yet, getState returns STOPPED.
 */
package com.beldario.cityguides.helpers;

import android.content.Context;

public class Monitoring {

    private static final String MONITORING_STATE = "PrefMonitoringState";

    /**
     * Stored values are ordinals, so reordering or inserting constants changes how saved values
     * are read back.
     */
    public enum State {
        STOPPED,
        AUTOMATIC,
        MANUAL
    }

    public static State getState(Context context) {
        int is = Preferences.getInstance(context).getInt(MONITORING_STATE, State.STOPPED.ordinal());
        // A stored number outside 0..2 would throw ArrayIndexOutOfBoundsException here.
        return State.values()[is];
    }

    public static void setState(Context context, State state) {
        Preferences.getInstance(context).putInt(MONITORING_STATE, state.ordinal());
    }

}
