/*
 * Forwards screen state changes to native code identified by hndl. Equality and hashCode use only
 * hndl, so a new instance with the same handle matches an already registered one, both for
 * duplicate checks and for unregistering.
 */
package com.mivaren.interactivity;

public class InteractivityNativeListener implements InteractivityListener {
    long hndl;

    public InteractivityNativeListener(long hndl) {
        this.hndl = hndl;
    }

    private native void NativeOnChange(long hndl, InteractivityInfo event);

    @Override
    public void OnInteractivityChange(InteractivityInfo active) {
        NativeOnChange(hndl, active);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        return hndl == ((InteractivityNativeListener) o).hndl;
    }

    @Override
    public int hashCode() {
        return (Long.valueOf(hndl)).hashCode();
    }
}
