package com.mivaren.geo;

/**
 * Java side of add/remove geo fence callback natively.
 */
public class FenceMgrCallback {

    /**
     * Native handle passed back with every status report.
     */
    private final long hndl;

    FenceMgrCallback(long hndl){this.hndl=hndl;}

    private native void NtvFencesCallback(long hndl, int status);

    /**
     * status is 0 for success, 1 for failure, or a Play services status code.
     */
    void Callback(int status){ NtvFencesCallback(hndl, status);}
}
