package com.mivaren.http;

import java.util.List;
import java.util.Map;

/**
 * Wrapper for HttpCallback that speaks to a native callback
 */
public class NativeHttpCallback extends HttpCallback {

    private static final String LOG_AREA = "NativeHTTPCallback";
    
    private long hndl;
    
    /**
     * hndl names the native callback; this object frees it after the first Call or when finalized.
     */
    public NativeHttpCallback(long hndl) {
        this.hndl = hndl;
    }
    
    private native void NativeCallback(long hndl, int other, String msg, String body, Map<String, List<String>> headers);
    private native void NativeFreeCallback(long hndl);
    
    @Override
    public void Call(int rc, String msg, String body, Map<String, List<String>> headers) {
        NativeCallback(hndl, rc, msg, body, headers);
        // After this, hndl is 0, so any later Call or finalize passes 0 instead of the freed
        // handle.
        NativeFreeCallback(hndl); //only use these ONCE, then discard refrence in improbably event another attempt is made
        hndl = 0;
    }
    
    @Override
    public void finalize() {
        NativeFreeCallback(hndl); //Release the native callback in case Call never ran
    }
    
}
