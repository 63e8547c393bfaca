/*
 * Provides a map fragment for the MraMapFragment contract in which every override does nothing or
 * returns an empty value. Queries give null or 0, drawing, marker, overlay and camera calls return
 * at once, and onCreate only chains to the parent and logs. Callers of this fragment must
 * therefore handle null results from toCoordinate, getVisibleRegion, getMapView,
 * createOverlayView, createAnnotationView and getBalloonBounds.
 */
package com.aldevex.maps.amazon;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.MarketRegion;
import com.aldevex.util.Logger;

import java.util.List;

public class AmazonMapFragment extends MraMapFragment {

    private static final String TAG = AmazonMapFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Logging is the only effect this class adds to the parent's creation.
        Logger.debug(TAG, "Amazon Map Activity created");
    }


    @Override
    public void refreshMap() {

    }

    @Override
    protected Rect getBalloonBounds(MapItem marker) {
        return null;
    }

    @Override
    public MarketRegion getVisibleRegion() {
        // No region is computed here, so callers receive null rather than an empty region.
        return null;
    }

    @Override
    public int getVisibleMarkerCount() {
        // Always reports zero markers, since addMarkerView and addAnnotationMarkers store nothing.
        return 0;
    }

    @Override
    public void setLocationTracking(boolean track) {

    }

    @Override
    public void setCommuteTimeEnabled(boolean useTraffic) {
    }

    @Override
    public MapItem createAnnotationView(Object annotation) {
        return null;
    }

    @Override
    protected void addMarkerView(double lat, double lng, Object annotation, Drawable drawable, boolean favorite) {
    }

    @Override
    protected void addAnnotationMarkers(List<HomeAnnotation> annotations) {
    }

    @Override
    protected void clearMarkerViews() {

    }

    @Override
    protected Coordinate toCoordinate(Point point) {
        // Screen points are never mapped to coordinates; the result is always null.
        return null;
    }

    @Override
    protected View getMapView() {
        // No map view exists, so code that adds or measures the map view gets null.
        return null;
    }

    @Override
    public void setSelectedAnnotation(MapItem mapitem) {

    }

    @Override
    public void removePolygonGroup(String groupId) {

    }

    @Override
    protected void onSatelliteChanged(boolean useSatellite) {

    }

    @Override
    protected View createOverlayView() {
        return null;
    }

    @Override
    protected void clearPolygonOverlays() {

    }

    @Override
    public void drawPolygon(CoordinateRegionPolygon polygon, float strokeSize, int strokeColor, int fillColor) {

    }

    @Override
    public void drawPolygonGroup(List<CoordinateRegionPolygon> polygons, float strokeSize, int strokeColor, int fillColor,
                                 String groupId) {

    }

    @Override
    protected void updatePolygonOverlays() {

    }

    @Override
    public void scrollTo(int pixelsX, int pixelsY, boolean animate) {

    }

    /**
     * Camera moves from animateRegion and scrollTo leave the map unchanged.
     */
    @Override
    protected void animateRegion(double latitude, double longitude, double spanLat, double spanLong, boolean animate) {

    }
}
