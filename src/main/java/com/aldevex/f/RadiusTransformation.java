/*
 * Picasso transformation that center-crops an image to a square and redraws it either with rounded
 * corners or as a full circle. It can also add a border, inset by half the stroke width.
 */
package com.aldevex.f;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RadiusTransformation implements Transformation {
    private float radius;
    private int strokeWidth;
    private int strokeColor;

    public RadiusTransformation(float radius, int strokeWidth, int strokeColor) {
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // A non-positive radius skips all work and returns the input uncropped.
        if (radius <= 0)
            return bitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = Math.min(w, h);

        // Crops the centered square: for a 200x100 image, size is 100 and the crop starts at x 50,
        // y 0.
        Bitmap copy = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2,
                size,
                size);

        // The input is recycled only when the crop produced a new bitmap. Otherwise copy is that
        // same bitmap and still feeds the shader.
        if (copy != bitmap)
            bitmap.recycle();

        bitmap = Bitmap.createBitmap(size, size, bitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(copy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Paint stroke = null;
        if (strokeColor != -1 && strokeWidth > 0) {
            stroke = new Paint();
            stroke.setAntiAlias(true);
            stroke.setColor(strokeColor);
            stroke.setStrokeWidth(strokeWidth);
            stroke.setStyle(Paint.Style.STROKE);
        }

        // Insetting the shape by half the stroke keeps the border inside the bitmap: a width of 4
        // on size 100 gives a rect from 2 to 98.
        int half = strokeWidth / 2;

        // 999999 is the marker radius for a full circle
        if (radius == 999999) {
            int sizeHalf = size / 2;
            canvas.drawCircle(sizeHalf, sizeHalf, sizeHalf - half, paint);
            if (stroke != null) canvas.drawCircle(sizeHalf, sizeHalf, sizeHalf - half, stroke);
        } else {
            RectF rect = new RectF(half, half, size - half, size - half);
            canvas.drawRoundRect(rect, radius, radius, paint);
            if (stroke != null) canvas.drawRoundRect(rect, radius, radius, stroke);
        }

        copy.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // The key encodes all three settings so Picasso caches differently styled results
        // separately.
        return "radius(borderRadius=" + radius + ", strokeSize=" + strokeWidth + ", strokeColor=" + strokeColor + ")";
    }
}
