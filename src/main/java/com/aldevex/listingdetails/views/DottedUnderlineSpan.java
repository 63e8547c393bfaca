/*
 * Draws a span's text unchanged, then a dashed line under it using its own stroke paint, built
 * from app dimension resources and a given color. The span reports the width of its own text range
 * as its size. The line's length instead comes from measuring the separate underlineText string
 * with the text paint. That measurement happens on the first draw only and is reused on later
 * draws. The line sits yOffset below the text baseline.
 */
package com.aldevex.listingdetails.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

import com.aldevex.R;
import com.aldevex.BaseApplication;

public class DottedUnderlineSpan extends ReplacementSpan {

    private Paint paint;
    private float yOffset;
    private float dashedWidth;
    private String underlineText;
    private boolean measured = false;

    public DottedUnderlineSpan(int dotColor, String underlineText) {

        Resources res = BaseApplication.getAppResources();

        float strokeSize = res.getDimension(R.dimen.dotted_underline_span_stroke_width);
        float dashSize = res.getDimension(R.dimen.dotted_underline_span_dash_width);
        yOffset = res.getDimension(R.dimen.dotted_underline_span_y_offset);

        paint = new Paint();
        paint.setColor(dotColor);
        paint.setStyle(Paint.Style.STROKE);
        // Equal on and off lengths of dashSize give dashes and gaps of the same length, starting
        // at phase zero.
        paint.setPathEffect(new DashPathEffect(new float[] {dashSize, dashSize}, 0.0f));
        paint.setStrokeWidth(strokeSize);

        this.underlineText = underlineText;
    }

    public DottedUnderlineSpan(String underlineText) {
        this(
                ContextCompat.getColor(
                        BaseApplication.getInstance(),
                        R.color.default_divider_color),
                underlineText);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The text range is measured with the text paint. fm is left untouched, so the surrounding
        // text keeps setting the line height.
        return (int) paint.measureText(text, start, end);
    }

    // Draws text and dotted line underneath it
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);

        // Calculates underlineText text size only once (cached)
        if (!measured) {
            // The value comes from whichever text paint the first draw receives. If the text size
            // changes later, the line keeps its first length.
            dashedWidth = paint.measureText(underlineText);
            measured = true;
        }

        // y is the text baseline. The line uses this span's dashed paint, not the text paint
        // passed in.
        canvas.drawLine(x, y + yOffset, x + dashedWidth, y + yOffset, this.paint);
    }
}
