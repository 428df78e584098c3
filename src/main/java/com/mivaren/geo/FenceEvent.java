/*
 * FenceEvent is an immutable record of one fence transition: the fence, the location, the
 * transition type and the timestamp. AndroidFenceManager creates these records, and native
 * listeners receive them.
 */
package com.mivaren.geo;

import com.mivaren.context.Location;

/**
 * Custom fence event POJO.
 */
public class FenceEvent {

    /**
     * Codes stored in type: Enter 0, Exit 1, Dwell 2.
     */
    public static int Enter =0;
    public static int Exit =1;
    public static int Dwell =2;

    public final Fence fence;
    public final Location location;
    public final int type;
    /**
     * Taken from the ts field of the Location built for the event.
     */
    public final long ts;

    FenceEvent(Fence fence, Location location, int type, long ts){
        this.fence=fence;
        this.location=location;
        this.type=type;
        this.ts=ts;
    }

    @Override
    public String toString() {
        return "FenceEvent{" +
                "fence=" + fence +
                ", location=" + location +
                ", type=" + type +
                ", ts=" + ts +
                '}';
    }
}
