// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps.MapsInitializer). The
// stand-in maps need no setup, so initialising always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
