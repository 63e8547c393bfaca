// Stand-in for MoPub's ad error codes (com.mopub.mobileads.MoPubErrorCode): only the one the
// stand-in banner reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * MoPub's enum has many more codes.
     */
    NO_FILL
}
