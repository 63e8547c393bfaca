/*
 * A ViewGroup that places children left to right and starts a new row when the next child would
 * pass the right padding, or after a child whose params set breakLine. onMeasure does all the
 * placing and stores each child's x and y in its LayoutParams. onLayout only applies those values,
 * so it depends on the measure pass that comes before it. Horizontal spacing can be set per child,
 * with the layout's value as fallback; vertical spacing between rows is the same for all rows.
 * drawChild adds red marks for children with positive per-child spacing or a line break.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;

public class FlowLayout extends ViewGroup {

    private int horizontalSpacing;
    private int verticalSpacing;

    // for debugging layout
    private Paint linePaint;


    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
        ViewGroup.LayoutParams p) {
        return copyLayoutParams(p);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try {
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
            verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
        } finally {
            a.recycle();
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xffff0000);
        linePaint.setStrokeWidth(2f);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                                final int heightMeasureSpec) {

        // Rightmost x a child's right edge may reach before it wraps.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps, not even after breakLine, so all children sit
        // in one row.
        final boolean horizontalWrapEnabled = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int width = 0;
        int paddingLeft = getPaddingLeft();

        int paddingTop = getPaddingTop();

        int currentRowHeight = 0;
        boolean newLine = false;
        int spacing = 0;

        boolean wordWrapped = false;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            // The cast relies on checkLayoutParams, which makes added children carry this class's
            // LayoutParams.
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

            // The XML default of -1 means "use the layout's spacing". Params built from width and
            // height alone have 0, so they get no spacing.
            spacing = layoutParams.horizontalSpacing >= 0 ? layoutParams.horizontalSpacing : horizontalSpacing;

            // wrap if this view is flagged to do now or if the horizontal wrap is enabled and it doesn't fit on this line
            wordWrapped = horizontalWrapEnabled && (newLine || view.getMeasuredWidth() + paddingLeft > sizeWidth);
            // Example: width 200, padding 10 on each side, spacing 8, and children 100 and 80
            // wide. The first child fits (110 <= 190), sits at x=10 and moves the cursor to 118.
            // The second needs 198 > 190, so it wraps: width becomes 110 and the child goes to
            // x=10 on the next row.
            if (wordWrapped) {
                paddingTop += currentRowHeight + verticalSpacing;
                // Subtracting spacing removes the gap added after the row's last child, which
                // leaves the row's right edge.
                width = Math.max(width, paddingLeft - spacing);
                paddingLeft = getPaddingLeft();
                currentRowHeight = 0;
            }

            // Row height is the tallest child in the row; the next row starts below it plus
            // verticalSpacing.
            currentRowHeight = Math.max(currentRowHeight, view.getMeasuredHeight());

            layoutParams.x = paddingLeft;
            layoutParams.y = paddingTop;

            paddingLeft = paddingLeft + view.getMeasuredWidth() + spacing;

            // breakLine acts on the following child, so the flagged child is the last one in its
            // row.
            newLine = layoutParams.breakLine;

        }

        // Folds in the last row. With no children, width is the left padding and height is the top
        // padding.
        width = Math.max(width, paddingLeft - spacing);

        int height = paddingTop + currentRowHeight;

        // resolveSize keeps the content size under AT_MOST unless it is larger than the spec, uses
        // the spec size under EXACTLY, and uses the content size under UNSPECIFIED.
        this.setMeasuredDimension(resolveSize(width + getPaddingRight(), widthMeasureSpec),
            resolveSize(height + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);

            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            // x and y already include padding from onMeasure, so the l, t, r and b arguments are
            // not needed.
            view.layout(layoutParams.x, layoutParams.y, layoutParams.x + view.getMeasuredWidth(), layoutParams.y + view.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The markers are drawn after the child, so they sit on top of it.
        boolean result = super.drawChild(canvas, child, drawingTime);

        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();


        // Draws a bracket with 8 px end ticks across the spacing gap. Children with spacing of 0
        // or the -1 default get none.
        if (layoutParams.horizontalSpacing > 0) {
            float lineX = child.getRight();
            float lineY = child.getTop() + child.getHeight() / 2f;


            canvas.drawLine(lineX, lineY - 4f, lineX, lineY + 4f, linePaint);
            canvas.drawLine(lineX, lineY, lineX + layoutParams.horizontalSpacing, lineY, linePaint);
            canvas.drawLine(lineX + layoutParams.horizontalSpacing, lineY - 4f, lineX + layoutParams.horizontalSpacing, lineY + 4f, linePaint);
        }

        // A small L-shaped mark at the child's right edge shows a forced break.
        if (layoutParams.breakLine) {
            float lineX = child.getRight();
            float lineY = child.getTop() + child.getHeight() / 2f;

            canvas.drawLine(lineX, lineY, lineX, lineY + 6f, linePaint);
            canvas.drawLine(lineX, lineY + 6f, lineX + 6f, lineY + 6f, linePaint);
        }

        return result;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert added params through generateLayoutParams(p).
        return p instanceof LayoutParams;
    }

    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public LayoutParams createLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    protected LayoutParams copyLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height carry over, so the copy has horizontalSpacing 0 and breakLine
        // false.
        return new LayoutParams(p.width, p.height);
    }


    /**
     * Per-child layout information associated with FlowLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Horizontal location of the item in pixels. Set by the parent
         * FlowLayout in onMeasure.
         */
        int x;
        /**
         * Vertical location of the item in pixels. Set by the parent
         * FlowLayout in onMeasure.
         */
        int y;

        /**
         * -1 when set from XML without the attribute, and 0 from the width/height constructor.
         */
        public int horizontalSpacing;
        public boolean breakLine;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                horizontalSpacing = a.getDimensionPixelSize(
                    R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
                breakLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_breakLine, false);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

}
