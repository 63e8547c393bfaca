// Stand-in for the NativeX monetization SDK (com.nativex.monetization.MonetizationManager). There is
// no NativeX server here, so no session is created; a given listener is never called.
package com.nativex.monetization;

import android.content.Context;

import com.nativex.monetization.listeners.SessionListener;

public class MonetizationManager {

    /**
     * Empty body; NativeX creates a session here and reports the result to the listener.
     */
    public static void createSession(Context context, String appId, SessionListener listener) {
    }
}
