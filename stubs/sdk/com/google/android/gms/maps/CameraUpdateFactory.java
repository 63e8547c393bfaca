// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps.CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.TO_LAT_LNG, latLng, null, null, 0, 0, 0, 0, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraUpdate.TO_LAT_LNG, latLng, zoom, null, 0, 0, 0, 0, 0);
    }

    /** Fits the bounds in the map view once it has a size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Unlike Google Maps, which throws IllegalStateException if this is used before the map is
        // laid out, this stub's update waits for a size.
        return new CameraUpdate(CameraUpdate.TO_BOUNDS, null, null, bounds, 0, 0, padding, 0, 0);
    }

    /** Fits the bounds in a width by height area centred on the map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(CameraUpdate.TO_BOUNDS, null, null, bounds, width, height, padding, 0, 0);
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(CameraUpdate.SCROLL_BY, null, null, null, 0, 0, 0, xPixel, yPixel);
    }
}
