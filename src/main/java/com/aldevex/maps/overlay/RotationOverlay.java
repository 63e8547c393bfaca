package com.aldevex.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Rotates the map with two-finger gestures and draws nothing itself.
 */
public class RotationOverlay extends Overlay implements RotationGestureDetector.RotationListener {

    private static final int ID_ONE = getSafeMenuId();
    private static final int ID_TWO = getSafeMenuId();
    private static final int ID_THREE = getSafeMenuId();

    private MapView mapView;
    private boolean rotationEnabled = true;
    private final RotationGestureDetector gestureDetector;

    /**
     * Create an overlay that rotates the given map view with two-finger gestures
     */
    public RotationOverlay(Context context, MapView mapView) {
        super(context);
        this.mapView = mapView;
        this.gestureDetector = new RotationGestureDetector(this);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Both branches pass the event to super. The detector sees it first only when isEnabled()
        // is true. handled reflects super alone.
        boolean handled = false;
        if (!isEnabled())
            handled |= super.onTouchEvent(event, mapView);
        else {
            gestureDetector.onTouchEvent(event);
            handled |= super.onTouchEvent(event, mapView);
        }
        return handled;
    }

    @Override
    public void onRotate(float da) {
        // The delta in degrees is added to the current orientation with no wrapping.
        mapView.setMapOrientation(mapView.getMapOrientation() + da);
    }
}
