// Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model.Polyline): a line on a
// stand-in map. The app keeps none, so it has no member the app calls.
package com.google.android.gms.maps.model;

/**
 * Holds only its options; the Maps Polyline also has remove and setters for its points, colour and
 * width.
 */
public final class Polyline {

    final PolylineOptions options;

    Polyline(PolylineOptions options) {
        this.options = options;
    }
}
