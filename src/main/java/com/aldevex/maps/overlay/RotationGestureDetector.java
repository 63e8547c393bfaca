/*
 * Tracks the angle of the line between two pointers and reports each change in degrees to a
 * listener.
 */
package com.aldevex.maps.overlay;

import android.view.MotionEvent;

public class RotationGestureDetector {
    protected float angle;
    private RotationListener listener;
    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
    }
    private float angleOf(MotionEvent event) {
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        return (float)Math.toDegrees(Math.atan2(deltaY, deltaX));
    }
    public void onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() != 2)
            return; // no need

        // When the second pointer goes down the angle is reset, so the first report is a zero
        // delta; a later move from 30 to 45 degrees reports 15.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            this.angle = angleOf(event);

        float a = angleOf(event);
        float da = a - this.angle;
        this.angle += da;
        listener.onRotate(da);
    }
    public interface RotationListener {
        void onRotate(float da);
    }
}
