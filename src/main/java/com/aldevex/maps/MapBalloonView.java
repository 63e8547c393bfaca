/*
 * Draws a speech-bubble frame behind one child view. onDraw paints a rounded white box with a grey
 * outline, then a triangular pointer from the box's top or bottom edge out to the view's outer
 * edge. The padding set in the constructor keeps the child inside the box. showPointer only stores
 * the edge and offset and asks for a redraw, so it may be called at any time after construction.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aldevex.R;

/**
 * The callout shown over a selected map marker: a rounded box holding one content view, with a
 * pointer on its top or bottom edge aimed at the marker. A strip of the pointer's size is kept
 * free above and below the box, so moving the pointer does not change the measured size.
 */
public class MapBalloonView extends FrameLayout {

    public enum PointerPosition {
        TOP, BOTTOM
    }

    private View contentView;
    private PointerPosition pointerPosition = PointerPosition.BOTTOM;
    // left edge of the pointer's base, in pixels from the balloon's left edge
    private int pointerOffset;
    private final int pointerSize;
    private final float cornerRadius;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Path path = new Path();
    private final RectF box = new RectF();

    public MapBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this the box and pointer would never be
        // painted.
        setWillNotDraw(false);

        // The pointer height, the corner radius and the padding all derive from this one
        // dimension.
        pointerSize = getResources().getDimensionPixelSize(R.dimen.balloon_side_margin);
        cornerRadius = pointerSize;
        // The sides get half the pointer size. Top and bottom also get a full pointer-size strip,
        // which holds the pointer. With a pointer size of 10 px, the padding is 5, 15, 5, 15.
        setPadding(pointerSize / 2, pointerSize + pointerSize / 2, pointerSize / 2, pointerSize + pointerSize / 2);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A stroke one dp wide, in pixels.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        strokePaint.setColor(0xFFB0B0B0);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Replaces the content. A view still attached to another parent is detached from it first,
     * since balloon content views are reused.
     */
    public void setContentView(View view) {
        // Setting the current view again does nothing, so it is not removed and re-added.
        if (view == contentView) {
            return;
        }
        removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        contentView = view;
    }

    /**
     * Puts the pointer on the given edge; offset is the left edge of its base (twice the pointer
     * size wide), measured from the balloon's left edge.
     */
    public void showPointer(PointerPosition position, int offset) {
        pointerPosition = position;
        pointerOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The box leaves a pointer-sized strip at top and bottom; the pointer fills one of them.
        box.set(0, pointerSize, width, height - pointerSize);

        // keep the pointer's base on the straight part of the edge
        int left = Math.max((int) cornerRadius, Math.min(pointerOffset, width - (int) cornerRadius - 2 * pointerSize));

        // Fill first, then outline, so the outline stays visible over the fill.
        canvas.drawRoundRect(box, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(box, cornerRadius, cornerRadius, strokePaint);

        // the pointer's fill covers the box outline under its base; only its sides are outlined
        float base = pointerPosition == PointerPosition.TOP ? box.top : box.bottom;
        // The tip sits on the view's outer edge: y 0 for a top pointer, the full height for a
        // bottom one.
        float tip = pointerPosition == PointerPosition.TOP ? 0 : height;
        // The pointer's fill starts two pixels inside the box, so it overlaps the box edge with no
        // gap.
        float inside = pointerPosition == PointerPosition.TOP ? base + 2 : base - 2;
        // The path is reused across draws, so it is cleared first. With a width of 200 and a
        // pointer size of 10, the base's left edge is held between 10 and 170, so an offset of 190
        // draws the base from 170 to 190.
        path.reset();
        path.moveTo(left, inside);
        path.lineTo(left, base);
        path.lineTo(left + pointerSize, tip);
        path.lineTo(left + 2 * pointerSize, base);
        path.lineTo(left + 2 * pointerSize, inside);
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.drawLine(left, base, left + pointerSize, tip, strokePaint);
        canvas.drawLine(left + pointerSize, tip, left + 2 * pointerSize, base, strokePaint);
        // The child is drawn after this, in dispatchDraw, so it appears above the balloon.
        super.onDraw(canvas);
    }
}
