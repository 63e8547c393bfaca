// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent). No events leave the device; with
// logging enabled they are written to logcat.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) {
            Log.d(TAG, "logEvent " + eventId + " " + parameters);
        }
    }

    public static class Builder {

        private boolean logEnabled = true;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            // The context and API key are ignored, while the real agent starts its session with
            // them.
            FlurryAgent.logEnabled = logEnabled;
        }
    }
}
