// Stand-in for the Google Play services location API (com.google.android.gms.location.GeofencingEvent).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** Reads a geofence transition from its intent; the stand-in's GeofencingApi sends none. */
public final class GeofencingEvent {
    private static final String EXTRA_ERROR = "com.google.android.location.intent.extra.error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_ids";
    private static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /** The fences that the transition concerns (only their ids are carried), or null. */
    public List<Geofence> getTriggeringGeofences() {
        List<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids == null) return null;
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) geofences.add(new Geofence.Builder().setRequestId(id).build());
        return geofences;
    }
}
