// Stand-in for the Google Play services client (com.google.android.gms.common.ConnectionResult).
package com.google.android.gms.common;

/** The outcome of connecting to Play services; SUCCESS is 0. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
