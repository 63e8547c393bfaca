/*
 * Sizes a ViewPager's height to its tallest page whenever the parent does not fix that height,
 * then passes the computed height as an exact spec to the normal ViewPager measuring.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The listing pager over the HomeSpotter camera view. It is added with a wrap_content height,
 * which a plain ViewPager ignores, so it measures its pages and takes the tallest one's height.
 */
public class CoordinatePager extends ViewPager {

    public CoordinatePager(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY height is passed on unchanged; only UNSPECIFIED and AT_MOST heights are
        // computed here.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each page gets an unbounded height so it reports its natural height; only pages
                // already added as children count.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            height += getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // AT_MOST caps the result at the parent's limit: a tallest page of 300 plus
                // padding of 20, under AT_MOST 280, gives 280.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
