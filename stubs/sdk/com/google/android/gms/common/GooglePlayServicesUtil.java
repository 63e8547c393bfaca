// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common). It
// answers SUCCESS: the stand-ins of Play services' parts (Instance ID, GCM, maps) are present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Always false, while the real one is true for SERVICE_MISSING.
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
