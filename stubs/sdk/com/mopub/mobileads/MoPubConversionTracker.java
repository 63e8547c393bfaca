// Stand-in for MoPub's conversion tracker (com.mopub.mobileads.MoPubConversionTracker). There is
// no MoPub server here, so the app open is not reported.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

    /**
     * Empty body; MoPub's tracker reports the app open to MoPub.
     */
    public void reportAppOpen(Context context) {
    }
}
