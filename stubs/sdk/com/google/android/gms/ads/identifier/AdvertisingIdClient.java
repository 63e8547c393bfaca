// Stand-in for Google Play services' AdvertisingIdClient
// (com.google.android.gms.ads.identifier.AdvertisingIdClient). Without Play services there is no
// advertising id, so it throws GooglePlayServicesNotAvailableException as such a device does.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        // Throws on any thread, while the real client throws IllegalStateException when called on
        // the main thread.
        throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }

    public static final class Info {

        private final String advertisingId;

        Info(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }
}
