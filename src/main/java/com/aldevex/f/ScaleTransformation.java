/*
 * Resizes each bitmap Picasso loads by one factor, and gives each factor its own key so that
 * results cached for different factors stay apart.
 */
package com.aldevex.f;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales the bitmap by a fixed factor, e.g. 1.15 makes a 400x300
 * bitmap 460x345.
 */
public class ScaleTransformation implements Transformation {
    private float scaleFactor;

    public ScaleTransformation(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // A factor of 1 returns the input untouched.
        if (scaleFactor == 1f)
            return bitmap;

        // Rounds to the nearest pixel and keeps at least 1, because createScaledBitmap rejects
        // zero sizes: with a factor of 0.001, a 400x300 bitmap would round to 0x0 and becomes 1x1
        // instead.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scaleFactor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scaleFactor));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (scaled != bitmap)
            bitmap.recycle();

        return scaled;
    }

    @Override
    public String key() {
        // Picasso builds its cache key from this string, so the key must change with scaleFactor;
        // a factor of 1.15 gives scale(scaleFactor=1.15).
        return "scale(scaleFactor=" + scaleFactor + ")";
    }
}
