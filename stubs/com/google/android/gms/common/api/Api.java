// Stand-in for Google Play Services' com.google.android.gms.common.api.Api (not served by any registry):
// the token of an API a GoogleApiClient is built with (e.g. Wearable.API).
package com.google.android.gms.common.api;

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
