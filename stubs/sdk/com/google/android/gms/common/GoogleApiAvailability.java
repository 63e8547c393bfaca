// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common). It
// answers SUCCESS: the stand-ins of Play services' parts (Instance ID, GCM, maps) are present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
