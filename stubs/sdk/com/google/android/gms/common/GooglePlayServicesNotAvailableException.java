// Stand-in for Google Play services' GooglePlayServicesNotAvailableException
// (com.google.android.gms.common): thrown by the stand-ins that need Play services, which this
// build never has.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
