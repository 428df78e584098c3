// Stand-in for the Google Play services client (com.google.android.gms.common.api.Api).
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient is built with; O is the type of its options. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
