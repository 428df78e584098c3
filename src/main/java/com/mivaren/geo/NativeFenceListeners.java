/*
 * NativeFenceListeners is a TreeSet of listeners, locked on the set itself for every access. Add
 * and Remove report whether the set crossed between empty and non-empty.
 */
package com.mivaren.geo;

import java.util.TreeSet;

class NativeFenceListeners {

    private final TreeSet<NativeFenceListener> lstnrs = new TreeSet<>();

    /**
     * Returns true only when this call adds the first listener to an empty set.
     */
    public boolean Add(NativeFenceListener lstnr){

        synchronized (lstnrs) {
            boolean emptyBefore = lstnrs.isEmpty();
            lstnrs.add(lstnr);
            return emptyBefore&&!lstnrs.isEmpty();
        }
    }

    /**
     * The lock is held while each native OnEvent runs, so Add and Remove from other threads wait
     * until the notification finishes.
     */
    public void Notify( FenceEvent loc){

        synchronized (lstnrs) {
            for(NativeFenceListener lstnr: lstnrs) {
                lstnr.OnEvent(loc);
            }
        }
    }

    /**
     * Returns true only when this call leaves a previously non-empty set empty.
     */
    public boolean Remove(NativeFenceListener lstnr){

        synchronized (lstnrs) {
            boolean wasEmpty = !lstnrs.isEmpty();
            lstnrs.remove(lstnr);
            return wasEmpty && lstnrs.isEmpty();
        }
    }

}
