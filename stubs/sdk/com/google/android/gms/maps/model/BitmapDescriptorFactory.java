// Stand-in for Google Maps' BitmapDescriptorFactory
// (com.google.android.gms.maps.model.BitmapDescriptorFactory): marker images from a bitmap, or the
// default marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }
}
