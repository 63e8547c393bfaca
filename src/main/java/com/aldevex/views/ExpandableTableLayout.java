/*
 * A table layout that, while collapsed, reports a fixed height taken from a dimension resource
 * instead of its measured height; setExpanded switches between the modes and requests a new
 * layout.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.aldevex.R;

public class ExpandableTableLayout extends TableLayout {
    boolean expanded;
    /**
     * Static, so the value read by the latest constructor applies to all instances.
     */
    static int collapsedHeight = 0;

    public ExpandableTableLayout(Context context) {
        this(context, null);
    }

    public ExpandableTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.expanded_layout_collapsed_height);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            // resolveSize keeps the parent's limits: an exact spec wins, and an at-most spec caps
            // collapsedHeight.
            setMeasuredDimension(getMeasuredWidth(), resolveSize(collapsedHeight, heightMeasureSpec));
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(final boolean expand) {
        expanded = expand;
        requestLayout();
    }
}
