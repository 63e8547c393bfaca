/*
 * Draws one step of a vertical timeline: a gray line through the horizontal center, then a filled
 * circle centered in the view. Depending on the dot type, the line runs from the top to the
 * center, through the full height, or from the center to the bottom. Paints are built once in the
 * constructor, and onDraw reads the current size each time.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.aldevex.R;
import com.aldevex.listingdetails.models.HistoryRowData;

public class TimelineDotView extends View {

    private Paint fillPaint;
    private Paint strokePaint;
    private HistoryRowData.DotType dotType;
    private int padding;

    public TimelineDotView(Context context, HistoryRowData.DotType dotType, int fillColor) {
        super(context);
        initPaints(dotType, fillColor);
    }

    private void initPaints(HistoryRowData.DotType dotType, int fillColor) {
        this.dotType = dotType;
        padding = getResources().getDimensionPixelOffset(R.dimen.large_padding);

        float density = getResources().getDisplayMetrics().density;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xFFE0E0E0);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Scaling by density keeps the stroke at 2 dp on any screen.
        strokePaint.setStrokeWidth(2.0f * density);
    }

    @Override
    public void onDraw(Canvas canvas) {

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        // Start draws from the top edge to the center, Both spans the full height, and End runs
        // from the center to the bottom. Any other type draws no line.
        switch (dotType) {
            case Start: canvas.drawLine(cx, 0, cx, cy, strokePaint); break;
            case Both: canvas.drawLine(cx, 0, cx, getHeight(), strokePaint); break;
            case End: canvas.drawLine(cx, cy, cx, getHeight(), strokePaint); break;
        }

        // For a 100 by 60 view with padding 20, the radius is (60 - 20) / 2 = 20. The circle is
        // drawn after the line, so it covers the line at the center.
        int radius = (Math.min(getMeasuredWidth(), getMeasuredHeight()) - padding) / 2;

        canvas.drawCircle(cx, cy, radius, fillPaint);
    }
}
