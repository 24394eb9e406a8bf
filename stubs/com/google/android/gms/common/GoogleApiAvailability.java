package com.google.android.gms.common;

import android.content.Context;

// Stand-in for Google Play Services' com.google.android.gms.common.GoogleApiAvailability (not served by
// any registry): whether Play Services can be used. The stand-ins of this package are always there.
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
