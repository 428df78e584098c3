// Stand-in for the Google Play services location API (com.google.android.gms.location.GeofencingRequest).
package com.google.android.gms.location;

import java.util.List;

/** Geofences to add; the stand-in's GeofencingApi adds none, so nothing is kept. */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private GeofencingRequest() {
    }

    /** Builds a GeofencingRequest. */
    public static final class Builder {
        public Builder addGeofences(List<Geofence> geofences) {
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest();
        }
    }
}
