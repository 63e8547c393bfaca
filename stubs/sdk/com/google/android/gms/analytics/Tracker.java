// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker). It keeps the
// screen name like the real one, but a sent hit goes nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        // No analytics service: the hit is dropped.
    }
}
