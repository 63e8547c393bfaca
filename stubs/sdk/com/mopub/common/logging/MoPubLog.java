// Stand-in for MoPub's SDK logger (com.mopub.common.logging.MoPubLog). The stand-in ad SDK writes
// no log, so no level applies.
package com.mopub.common.logging;

import java.util.logging.Level;

public class MoPubLog {

    /**
     * The level is ignored; MoPub's logger applies it to its SDK log handler.
     */
    public static void setSdkHandlerLevel(Level level) {
    }
}
