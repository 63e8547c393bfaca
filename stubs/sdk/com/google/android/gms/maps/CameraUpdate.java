// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps.CameraUpdate): a camera move
// made by CameraUpdateFactory and carried out by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int TO_LAT_LNG = 0;
    static final int TO_BOUNDS = 1;
    static final int SCROLL_BY = 2;

    final int kind;
    final LatLng latLng;
    final Float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;
    final float xPixel;
    final float yPixel;

    CameraUpdate(int kind, LatLng latLng, Float zoom, LatLngBounds bounds, int width, int height, int padding,
                 float xPixel, float yPixel) {
        this.kind = kind;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.xPixel = xPixel;
        this.yPixel = yPixel;
    }
}
