/*
 * A GridLayoutManager whose smoothScrollToPosition retargets one reusable LinearSmoothScroller.
 * That scroller follows this manager's scroll vector but caps each timed scroll segment at 300 ms.
 * Predictive item animations are reported as supported.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class HsGridLayoutManager extends GridLayoutManager {

    private LinearSmoothScroller scroller;

    public HsGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        scroller = new LinearSmoothScroller(context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return HsGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // caps the scroll duration
            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Long distances finish faster than the default: a segment the default would time
                // at 800 ms is given 300 ms, and shorter ones keep their own time.
                return Math.min(300, super.calculateTimeForScrolling(dx));
            }
        };
    }
    
    @Override
    public boolean supportsPredictiveItemAnimations() {    
    	return true;
    }
    
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The same scroller instance is retargeted on every call instead of a new one being built
        // each time.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
