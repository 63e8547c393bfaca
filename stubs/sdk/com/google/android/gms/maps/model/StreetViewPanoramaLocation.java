// Stand-in for Google Maps' StreetViewPanoramaLocation
// (com.google.android.gms.maps.model.StreetViewPanoramaLocation): where a found panorama is. The
// stand-in panorama never finds one, so none is made.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {

    /**
     * Only the position is kept; the Maps class also gives the panorama's id and links.
     */
    public final LatLng position;

    StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
