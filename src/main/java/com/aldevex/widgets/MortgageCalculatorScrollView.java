/*
 * Watches vertical drags and reports them to a single OverScrollListener while the ScrollView
 * still handles every event itself. A downward pull while scrolled to the top is reported as a
 * fraction of the range between screen height and graph height. Other moves are reported as up or
 * down, and lifting the finger ends the drag.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.aldevex.R;

public class MortgageCalculatorScrollView extends ScrollView {

    /**
     * touchDownY and dragStartY are reset on each ACTION_DOWN; lastTouchY holds the previous
     * reported MOVE position and is used to tell direction.
     */
    private float touchDownY;
    private float dragStartY;
    private float lastTouchY;
    private float overScrollRange;

    private OverScrollListener overScrollListener;

    public MortgageCalculatorScrollView(Context context) {
        super(context);
        initScrollRange(context);
    }

    public MortgageCalculatorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollRange(context);
    }

    private void initScrollRange(Context context) {
        // Screen height in pixels minus the graph height; for example, 1920 minus 600 gives 1320,
        // so a 132-pixel pull yields 0.1.
        overScrollRange = context.getResources().getDisplayMetrics().heightPixels - context.getResources().getDimension(R.dimen.mortgage_calculator_graph_height);
    }

    public void setOverScrollListener(OverScrollListener l) {
        overScrollListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Computed before the switch, so on ACTION_DOWN it measures against the previous gesture's
        // start; only the MOVE branch uses it.
        float delta = Math.abs(ev.getY() - touchDownY);
        boolean isAtTop;
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getY();
                dragStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(overScrollListener != null) {
                    overScrollListener.onDragEnd();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves still within touch slop of the down point report nothing and leave
                // lastTouchY unchanged.
                if(delta < slop) return super.onTouchEvent(ev);
                isAtTop = (getScrollY() == 0);
                // A gesture that started at y 0 or above the view skips the pull and direction
                // reporting, and ends the drag when scrolled to the top.
                if(dragStartY > 0) {
                    float pct = ((float) ev.getY() - dragStartY) / overScrollRange;
                    // A pull must reach 1 percent of the range; upward drags give a negative
                    // fraction and fall through to the direction checks.
                    if(isAtTop && pct >= 0.01) {
                        if(overScrollListener != null) {
                            overScrollListener.onOverScroll(pct);
                        }
                    } else if(ev.getY() > lastTouchY) {
                        if(overScrollListener != null) {
                            overScrollListener.onMovedDown();
                        }
                    } else if(ev.getY() < lastTouchY) {
                        if(overScrollListener != null) {
                            overScrollListener.onMovedUp();
                        }
                    }
                } else {
                    if(isAtTop) {
                        if(overScrollListener != null) {
                            overScrollListener.onDragEnd();
                        }
                    }
                }
                lastTouchY = ev.getY();
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OverScrollListener {
        void onOverScroll(float percentage);
        void onMovedDown();
        void onMovedUp();
        void onDragEnd();
    }
}
