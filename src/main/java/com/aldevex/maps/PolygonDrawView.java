/*
 * Lets the user draw freehand polygons by finger on a transparent layer, which are kept as
 * smoothed Paths for drawing and as lists of screen Points for the caller. onTouchEvent drives a
 * fixed sequence: ACTION_DOWN calls startStroke, each ACTION_MOVE calls extendStroke, and
 * ACTION_UP calls finishStroke and then notifies the listener. polygonPaths and polygonPointLists
 * are parallel lists kept at the same index, which onSizeChanged relies on when it rebuilds each
 * path from its points. In single-polygon mode each new touch wipes the earlier shapes first.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.analytics.HsAnalytics;

import java.util.ArrayList;
import java.util.List;

public class PolygonDrawView extends View {

    /**
     * Path and points of the stroke being drawn; non-null only between ACTION_DOWN and ACTION_UP.
     */
    private Path currentPath;
    private List<Point> currentPoints;
    private List<Path> polygonPaths;
    private List<List<Point>> polygonPointLists;
    private  OnPolygonDrawnListener listener;

    private Paint drawStrokePaint;
    private Paint polygonStrokePaint;
    private Paint polygonFillPaint;

    /**
     * Float position of the last accepted touch, used as the quadratic control point and as the
     * base for the move threshold.
     */
    private float lastX, lastY;

    private boolean allowMultiplePolygons = false;

    public PolygonDrawView(Context context) {
        super(context);
        initialize();
    }

    public PolygonDrawView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initialize();
    }

    public PolygonDrawView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        initialize();
    }

    private void initialize() {
        polygonPaths = new ArrayList<Path>(1);
        polygonPointLists = new ArrayList<List<Point>>(1);
        // Stroke widths are in dp: createStrokePaint multiplies them by the display density, while
        // the public width setters take raw pixels.
        drawStrokePaint = createStrokePaint(0xC80000FF, 6);
        polygonStrokePaint = createStrokePaint(0x80000099, 2);
        polygonFillPaint = createFillPaint(0x320000ff);
    }

    public boolean getAllowMultiplePolygons() {
        return allowMultiplePolygons;
    }

    public void setAllowMultiplePolygons(boolean allowed) {
        allowMultiplePolygons = allowed;
    }

    public void setDrawStrokeColor(int color) {
        drawStrokePaint.setColor(color);
    }

    public void setDrawStrokeWidth(float width) {
        drawStrokePaint.setStrokeWidth(width);
    }

    public void setPolygonStrokeColor(int color) {
        polygonStrokePaint.setColor(color);
    }

    public void setPolygonFillColor(int color) {
        polygonFillPaint.setColor(color);
    }

    public void setPolygonStrokeWidth(float width) {
        polygonStrokePaint.setStrokeWidth(width);
    }

    /**
     * Resets both parallel lists together so their indexes stay matched; callers still need
     * invalidate() to repaint.
     */
    public void clearPolygons() {
        polygonPaths.clear();
        currentPath = null;
        polygonPointLists.clear();
        currentPoints = null;
    }

    public int getPolygonCount() {
        return polygonPointLists.size();
    }

    /**
     * Only one listener can ever be set; any second call throws, even one passing null.
     */
    public void setOnPolygonDrawnListener(OnPolygonDrawnListener listener) {
        if (this.listener != null) {
            throw new IllegalArgumentException("Listener already set");
        }
        this.listener = listener;
    }

    protected Paint createStrokePaint(int color, float strokeWidth) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Converts dp to pixels, e.g. width 6 at density 2.0 gives a 12-pixel stroke.
        strokePaint.setStrokeWidth(metrics.density * strokeWidth);
        return strokePaint;
    }

    protected Paint createFillPaint(int color) {
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        return fillPaint;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Points move by half the size change in each direction, so shapes stay centred; integer
        // division drops a remainder, e.g. a 101-pixel growth shifts points by 50.
        int deltaWidth = width - oldWidth;
        int deltaHeight = height - oldHeight;
        // Adjust points in all our polygons to account for the new size
        for (int i = 0; i < polygonPaths.size(); ++i) {
            buildPath(polygonPaths.get(i), polygonPointLists.get(i), deltaWidth / 2, deltaHeight / 2);
        }
    }

    /**
     * Shifts the given points in place, so the stored lists, including the one handed to the
     * listener, hold the new screen positions.
     */
    protected void buildPath(Path path, List<Point> points, int deltaX, int deltaY) {
        if (path == null || points == null) {
            return;
        }
        path.reset();
        // -1 marks that no point has been seen, so the first point starts the path with moveTo.
        int lastX = -1;
        int lastY = -1;
        for (Point point : points) {
            // Adjust for element resize/move
            point.x += deltaX;
            point.y += deltaY;
            if (lastX < 0 && lastY < 0) {
                path.moveTo(point.x, point.y);
            }
            else {
                // Smooths the outline the same way extendStroke does: the previous point is the
                // control point and the curve ends at the midpoint, e.g. (10,10) then (20,30)
                // gives quadTo(10,10,15,20).
                path.quadTo(lastX, lastY, (lastX + point.x) / 2, (lastY + point.y) / 2);
            }
            lastX = point.x;
            lastY = point.y;
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : polygonPaths) {
            // The fill is drawn after the stroke, so it covers the inner half of the outline.
            canvas.drawPath(path, polygonStrokePaint);
            canvas.drawPath(path, polygonFillPaint);
        }
        if (currentPath != null) {
            // We're currently entering points in another polygon
            canvas.drawPath(currentPath, drawStrokePaint);
        }
    }

    private void startStroke(float x, float y) {
        currentPath = new Path();
        // The touch-down point goes into the path but not into currentPoints, so only moved-to
        // points are stored.
        currentPoints = new ArrayList<Point>();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Ignores jitter: from (100,100) a move to (102,103) is dropped, while (105,100) adds
        // quadTo(100,100,102.5,100) and stores Point(105,100).
        if (dx >= 4 || dy >= 4) {
            currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
            // Truncates to int, so stored points lose sub-pixel precision compared with the path.
            currentPoints.add(new Point((int) lastX, (int) lastY));
        }
    }

    private void finishStroke() {
        currentPath.close();
        // At least two accepted moves are needed for the shape to be kept; otherwise both the
        // points and the path are emptied.
        if (currentPoints.size() > 1) {
            // Completed a valid polygon
            polygonPaths.add(currentPath);
            polygonPointLists.add(currentPoints);
            HsAnalytics.logEvent("draw tool", "draw on map");
        }
        else {
            // Ignore invalid shapes
            currentPoints.clear();
            currentPath.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!allowMultiplePolygons) {
                    // Only allowing 1 polygon and we're starting to draw a new one so remove any old ones
                    clearPolygons();
                }
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                // Notify listener before clearing currentPoints since it stores the points
                notifyPolygonDrawn(currentPoints);
                // Clearing the current stroke ends drawing; kept shapes stay only in the parallel
                // lists.
                currentPath = null;
                currentPoints = null;
                break;
        }

        // Returns true for every event so the view keeps getting the MOVE and UP events of the
        // gesture.
        return true;
    }

    private void notifyPolygonDrawn(List<Point> points) {
        // Only ignore if they haven't drawn a valid polygon
        if (listener != null && points.size() > 1) {
            listener.onPolygonDrawn(points);
        }
    }

    public interface OnPolygonDrawnListener {
        void onPolygonDrawn(List<Point> points);
    }
}
