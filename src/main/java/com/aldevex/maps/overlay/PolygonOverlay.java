package com.aldevex.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the shapes added by addPolygon, in insertion order, above a shadow-free pass.
 */
public class PolygonOverlay extends Overlay {

    // holds polygon data and style
    class PolygonShape {
        public List<GeoPoint[]> rings;
        public Paint                 strokePaint;
        public Paint                 fillPaint;
    }

    private final List<PolygonShape> shapes = new ArrayList<PolygonShape>(1);
    private final Map<String, PolygonShape> shapesByKey = new HashMap<String, PolygonShape>();

    /**
     * Initialize shape resources
     */
    public PolygonOverlay(Context context) {
        super (context);
    }

    /**
     * Create and add polygon shape data object to list
     */
    public void addPolygon(CoordinateRegionPolygon region, float strokeWidth, int color, int fillColor) {
        // can't draw without points
        if (region == null || region.size() == 0) return;

        // create and configure polygon data
        final PolygonShape shape = new PolygonShape();
        // a shape may hold multiple rings
        shape.rings = new ArrayList<GeoPoint[]>();

        // configure polygon paint
        shape.strokePaint = createStrokePaint(color, strokeWidth);
        shape.fillPaint = createFillPaint(fillColor);

        // copy point data from external region into coordinates array
        final GeoPoint[] points = new GeoPoint[region.size()];
        int index = 0;
        for (final Coordinate polyPoint : region) {
            points[index++] = new GeoPoint((int)(polyPoint.getLatitude() * 1e6),
                    (int)(polyPoint.getLongitude() * 1e6));
        }
        // add set of points to shape
        shape.rings.add(points);

        // add shape
        shapes.add(shape);
    }

    /**
     * Polygon groups are not drawn by this overlay
     *
     * @param key the unique key of the group
     */
    public void addPolygons(List<CoordinateRegionPolygon> polygons, float strokeWidth,
                            int strokeColor, int fillColor, String key) {
        // Null or empty input returns early. Otherwise the method also ends without storing
        // anything.
        if (polygons == null || polygons.size() == 0) return;
    }

    /**
     * Remove shape from drawing, if it exists
     */
    public synchronized void removeShape(String key) {
        if (shapesByKey.containsKey(key)) {
        // we have a shape, so remove it
            final PolygonShape shape = shapesByKey.get(key);
            shapesByKey.remove(shape);
            shapes.remove(shape);
        }
    }

    /**
     * Clear all shapes from the overlay
     */
    public void clearShapes() {
        shapes.clear();
    }

    /**
     * Create a paint for use in drawing polygon borders
     */
    protected Paint createStrokePaint(int color, float lineWidth) {
        // configure polygon stroke paint
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(lineWidth);
        return paint;
    }

    protected Paint createFillPaint(int color){
        // configure polygon fill paint
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * The path is rebuilt from the current projection on every draw, so shapes follow panning and
     * zooming.
     */
    @Override
    public void draw (Canvas canvas, MapView mapView, boolean shadow) {
        // don't draw shadow version
        if (shadow) return;

        // get projection to use converting geo points to screen coordinates
        final org.osmdroid.views.Projection projection = mapView.getProjection();
        for (final PolygonShape shape: shapes) {
            Path polyPath = buildPath(projection, shape.rings);

            // The fill is painted after the stroke, so it lies over the stroke's inner half.
            canvas.drawPath(polyPath, shape.strokePaint);
            canvas.drawPath(polyPath, shape.fillPaint);
        }

    }


    /**
     * Every ring needs at least one point, since ring[0] is read unconditionally. Under EVEN_ODD,
     * nested rings cut holes whatever their winding direction.
     */
    private Path buildPath(org.osmdroid.views.Projection proj, List<GeoPoint[]> rings) {
        final Path path = new Path();
        // USE EVEN_ODD fill rule so we can have holes in the polygon
        // each ring draw in alternate directions, and those rings nested
        // within an enclosing ring will "cut-out" of the polygon fill
        path.setFillType(Path.FillType.EVEN_ODD);
        // One Point is reused for every projection; its values are copied into the path at once.
        final Point p = new Point();
        for (GeoPoint[] ring : rings) {
            proj.toPixels(ring[0], p);
            path.moveTo(p.x, p.y);
            for (int i = 1; i < ring.length; i++) {
                proj.toPixels(ring[i], p);
                path.lineTo(p.x, p.y);
            }
            // Closing joins the last vertex back to the first.
            path.close();
        }
        return path;
    }
}
