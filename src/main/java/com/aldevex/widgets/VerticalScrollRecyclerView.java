/*
 * A RecyclerView that declines to intercept a touch gesture once its horizontal travel exceeds its
 * vertical travel, so nested views can take sideways drags. Distances are summed per gesture and
 * reset on each ACTION_DOWN.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalScrollRecyclerView extends RecyclerView {

    /**
     * Absolute movement summed over the current gesture, not the net displacement.
     */
    private float horizontalDistance;
    private float verticalDistance;
    private float lastX;
    private float lastY;

    public VerticalScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                horizontalDistance = verticalDistance = 0f;
                lastX = event.getX();
                lastY = event.getY();
                break;
            // Example: moves of (dx 5, dy 2) then (dx 1, dy 6) give h=5, v=2, so the first returns
            // false. The second gives h=6, v=8, so it falls through to the RecyclerView logic.
            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                float curY = event.getY();
                horizontalDistance += Math.abs(curX - lastX);
                verticalDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                if (horizontalDistance > verticalDistance)
                    return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
