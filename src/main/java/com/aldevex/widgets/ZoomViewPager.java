/*
 * Lets a TouchImageView child decide horizontal drags: if it can still scroll in the direction
 * opposite to dx, the pager leaves the drag to it instead of changing pages; other views use
 * ViewPager's default check.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simple extension of ViewPager to fix problem with using TouchImageView's inside views.
 */
public class ZoomViewPager extends ViewPager {

    public ZoomViewPager(Context context) {
        super(context);
    }

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

}
