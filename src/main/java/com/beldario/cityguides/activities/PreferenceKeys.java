package com.beldario.cityguides.activities;

/**
 * Names of the preferences of the tracking A/B test (read by MyFlurryService).
 */
public class PreferenceKeys {

    /** true when this install takes part in the tracking A/B test. */
    public static final String IS_AB_TEST = "is_ab_test";
    /** true when the tracking engine was switched on. */
    public static final String TLKIT_STATUS = "tlkit_status";
}
