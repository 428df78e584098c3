/*
 * NativeFenceListener is a Java wrapper around a native handle. OnEvent passes each FenceEvent
 * with that handle to native code. compareTo delegates ordering to native code, which is what
 * NativeFenceListeners' TreeSet sorts and deduplicates by. finalize calls FreeNative when the
 * object is collected.
 */
package com.mivaren.geo;

/**
 * Native listener for fence events.
 */
public class NativeFenceListener implements Comparable {

    private static final String LOG_AREA="NativeFenceListener";

    int NONE = 0;
    int ENGINE_NOT_STARTED = 1;

    /**
     * Sent back to native code with every event so the native side can find its listener.
     */
    private long handle;

    private native void NtvOnEvent(long ntvHndl,  FenceEvent fenceEvent);

    NativeFenceListener(long handle){

        this.handle=handle;
    }

    public void OnEvent( FenceEvent fenceEvent){
        NtvOnEvent(handle, fenceEvent);
    }

    private native int NativeCompare(NativeFenceListener other);

    private native void FreeNative();

    @Override
    public int compareTo(Object another) {
        return NativeCompare((NativeFenceListener)another);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        FreeNative();
    }
}
