/*
 * Draws a filled rounded rectangle that covers the drawable's bounds and writes one string centred
 * inside it, for use as a placeholder image. The three shorter constructors fill in defaults from
 * the application's resources (text size, background colour, corner radius) and white text, then
 * chain to the full constructor, which builds both paints once. draw measures the text on every
 * call, so the drawable can be resized freely between draws.
 */
package com.aldevex.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.aldevex.R;
import com.aldevex.BaseApplication;

public class PlaceholderDrawable extends ColorDrawable
{
    private String text;
    private Paint backgroundPaint;
    private Paint textPaint;
    private float cornerRadius;
    private RectF textRect;

    public PlaceholderDrawable(String text)
    {
        this(text,BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.placeholder_text_size),ContextCompat.getColor(
                BaseApplication.getInstance(),R.color.placeholder_background_color),Color.WHITE,BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.x_small_padding));
    }

    public PlaceholderDrawable(String text,int textSize)
    {
        this(text,textSize,ContextCompat.getColor(
                BaseApplication.getInstance(),R.color.placeholder_background_color),Color.WHITE,BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.x_small_padding));
    }

    /**
     * With circle set, the radius 999999 is far beyond any bounds, so the corners round as far as
     * the shape allows; otherwise the small padding dimension is used.
     */
    public PlaceholderDrawable(String text, int textSize,int backgroundColor,int textColor,boolean circle)
    {
        this(text,textSize,backgroundColor,textColor,(circle)?999999:BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.x_small_padding));
    }

    public PlaceholderDrawable(String text, int textSize,int backgroundColor,int textColor,int cornerRadius)
    {
        // Colour 0 is fully transparent, so the inherited ColorDrawable drawing in draw adds
        // nothing visible under the custom shape.
        super(0);
        this.text = text;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        // Text size is in pixels, as the constructors pass getDimensionPixelSize values.
        textPaint.setTextSize(textSize);

        this.cornerRadius = cornerRadius;
        textRect = new RectF();
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // The shape follows getBounds(), so it fills the drawable's bounds.
        textRect.set(getBounds());
        canvas.drawRoundRect(textRect,cornerRadius,cornerRadius,backgroundPaint);

        final float textWidth = textPaint.measureText(text);
        // Text is centred horizontally by half its measured width. Ascent is negative, so
        // subtracting (descent + ascent) / 2 centres the glyphs vertically. Example: ascent -30,
        // descent 8 puts the baseline at the vertical centre of the bounds + 11.
        canvas.drawText(text,textRect.centerX()-(textWidth/2),textRect.centerY()-((textPaint.descent()+textPaint.ascent())/2),textPaint);

    }
}
