/*
 * Fence is an immutable description of one circular geofence: its center, radius, entry and exit
 * flags, dwell delay and id. ToGoogleFences turns a list of fences into Play services Geofence
 * objects in the same order. That list is what AndroidFenceManager registers. The id becomes the
 * request id, which is later used to map triggers back to the fence.
 */
package com.mivaren.geo;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom fence POJO.
 */
public class Fence {

    private static final String LOG_AREA ="Fence";

    public final double lat;
    public final double lng;
    /**
     * Passed as the radius to setCircularRegion, which takes meters.
     */
    public final float rad;
    public final boolean onEntry;
    public final boolean onExit;
    /**
     * Dwell delay in seconds; 0 disables dwell.
     */
    public final int delay;
    /**
     * Used as the Play services request id and as the key in the receiver's fence map, so ids must
     * be unique within one SetFences list.
     */
    public final String id;

    public Fence(double lat_deg, double mlng_deg, float rad_m, boolean onEntry, boolean onExit,
                 int dwell_s, String id){
        lat=lat_deg;
        lng=mlng_deg;
        rad=rad_m;
        this.onEntry =onEntry;
        this.onExit =onExit;
        delay =dwell_s;
        this.id=id;
    }

    static List<Geofence> ToGoogleFences(List<Fence> fences) {
        List<Geofence> gLst = new ArrayList<>(fences.size());
        // Output order matches the input order, one Geofence per Fence.
        for(Fence f: fences) gLst.add(f.toGoogleFence());
        return gLst;
    }

    /**
     * Builds the transition mask from the flags. A non-zero delay adds dwell plus a loitering
     * delay. Example: onEntry true, onExit false, delay 30 gives ENTER|DWELL with a 30 s delay. Fences
     * never expire.
     */
    Geofence toGoogleFence() {

        int tran = 0;
        if(onExit) tran|=Geofence.GEOFENCE_TRANSITION_EXIT;
        if(onEntry) tran|=Geofence.GEOFENCE_TRANSITION_ENTER;
        // Any non-zero delay adds dwell, whether or not onEntry or onExit is set.
        if(delay!=0) tran|=Geofence.GEOFENCE_TRANSITION_DWELL;

        Geofence.Builder builder = new Geofence.Builder();
        builder
                .setRequestId(id)
                .setCircularRegion(lat, lng, rad)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(tran);
        // The seconds are converted to milliseconds in int arithmetic, so delays up to 2147483
        // seconds convert exactly.
        if(delay!=0) builder.setLoiteringDelay(delay * 1000);

        return builder.build();
    }

    @Override
    public String toString() {
        return "Fence{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", rad=" + rad +
                ", onEntry=" + onEntry +
                ", onExit=" + onExit +
                ", delay=" + delay +
                ", id='" + id + '\'' +
                '}';
    }
}
