/*
 * Reports map moves after each draw: it compares the centre and zoom with the last reported values
 * and, at most once per 400 ms, logs them and passes the centre, the spans in millionths of a
 * degree and the zoom to the listener.
 */
package com.aldevex.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;

import com.aldevex.util.Logger;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MoveAwareMapView extends MapView {

    private MapMoveListener moveListener;
    private long lastDispatchTime = 0;
    private int lastLatE6 = 0, lastLonE6 = 0;
    private int lastZoom = 0;

    public MoveAwareMapView(Context context, int tileSizePixels) {
        super(context);
    }

    public void setMapMoveListener(MapMoveListener listener) {
        this.moveListener = listener;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        final int latE6 = getMapCenter().getLatitudeE6();
        final int lonE6 = getMapCenter().getLongitudeE6();
        final int zoom = getZoomLevel();

        if (lastLatE6 != latE6 || lastLonE6 != lonE6 || lastZoom != zoom) {
            final long now = System.currentTimeMillis();
            // Changes within 400 ms of the last report are skipped; the stored values stay
            // unchanged, so a later draw after the window reports them.
            if (now > lastDispatchTime + 400) {

                Logger.debug("MapView", "Center=" + getMapCenter() + ", lat span="
                        + getLatitudeSpanDouble() + ", lon span=" + getLongitudeSpanDouble()
                        + ", zoom=" + getZoomLevel());

                lastDispatchTime = now;
                lastLatE6 = latE6;
                lastLonE6 = lonE6;
                lastZoom = zoom;

                if (moveListener != null){
                    // Spans go from degrees to millionths as int, so a 0.0125-degree span becomes
                    // 12500.
                    moveListener.onMapMoved((GeoPoint)getMapCenter(), (int) (getLatitudeSpanDouble() * 1e6),
                            (int) (getLongitudeSpanDouble() * 1e6), zoom);
                }
            }
        }

    }

    public interface MapMoveListener {
        void onMapMoved(GeoPoint center, int latSpanE6, int lonSpanE6, int zoom);
    }
}
