// Stand-in for Facebook app events (com.facebook.appevents.AppEventsLogger). No app event is sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        // No Facebook service: the activation is not reported.
    }
}
