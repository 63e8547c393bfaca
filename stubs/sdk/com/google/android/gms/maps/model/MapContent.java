// Part of the Google Maps stand-in, not a Play services class: what a stand-in GoogleMap holds
// (markers, polygons, lines, the open info window) and how it is drawn and hit on a plain map view.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class MapContent {

    private static int nextMarkerId;

    private final Runnable onChange;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect infoWindowRect = new Rect();
    private Marker infoWindowMarker;

    /**
     * @param onChange run after every change, so the map view can be drawn again
     */
    public MapContent(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker;
        synchronized (MapContent.class) {
            marker = new Marker(this, "m" + nextMarkerId++, options);
        }
        markers.add(marker);
        changed();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        changed();
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        infoWindowMarker = null;
        changed();
    }

    void remove(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        changed();
    }

    void remove(Polygon polygon) {
        polygons.remove(polygon);
        changed();
    }

    void showInfoWindow(Marker marker) {
        if (markers.contains(marker)) {
            infoWindowMarker = marker;
            changed();
        }
    }

    void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            changed();
        }
    }

    void changed() {
        onChange.run();
    }

    /** The marker whose info window was drawn at (x, y), or null. */
    public Marker infoWindowAt(int x, int y) {
        return infoWindowMarker != null && infoWindowRect.contains(x, y) ? infoWindowMarker : null;
    }

    /** The topmost marker whose image covers (x, y), or null. */
    public Marker markerAt(int x, int y, Projection projection, float density) {
        Rect bounds = new Rect();
        // Hit tests marker images from the last added marker down; the real map also weighs
        // z-index, which is not used here.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            markerBounds(marker, projection, density, bounds);
            if (bounds.contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    public void hideInfoWindow() {
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
    }

    /**
     * Draws polygons, then lines, then markers, each in the order they were added; the real map
     * orders overlays by z-index instead.
     */
    public void draw(Canvas canvas, Projection projection, float density, GoogleMap.InfoWindowAdapter adapter, View host) {
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polygon polygon : polygons) {
            PolygonOptions o = polygon.options;
            Path path = path(o.points, projection, true);
            for (List<LatLng> hole : o.holes) {
                path.addPath(path(hole, projection, true));
            }
            path.setFillType(Path.FillType.EVEN_ODD);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(o.fillColor);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(o.strokeWidth);
            paint.setColor(o.strokeColor);
            canvas.drawPath(path, paint);
        }
        for (Polyline polyline : polylines) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polyline.options.width);
            paint.setColor(polyline.options.color);
            // Lines here are straight screen segments between their points; the real map can also
            // draw geodesic lines.
            canvas.drawPath(path(polyline.options.points, projection, false), paint);
        }
        Rect bounds = new Rect();
        for (Marker marker : markers) {
            markerBounds(marker, projection, density, bounds);
            Bitmap bitmap = marker.icon.bitmap;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
            } else {
                drawDefaultMarker(canvas, bounds);
            }
        }
        infoWindowRect.setEmpty();
        if (infoWindowMarker != null) {
            markerBounds(infoWindowMarker, projection, density, bounds);
            drawInfoWindow(canvas, infoWindowMarker, bounds, density, adapter, host);
        }
    }

    private Path path(List<LatLng> points, Projection projection, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close && !points.isEmpty()) {
            path.close();
        }
        return path;
    }

    /** A marker's image stands centred above its position, which is its bottom middle. */
    private void markerBounds(Marker marker, Projection projection, float density, Rect out) {
        Point p = projection.toScreenLocation(marker.position);
        Bitmap bitmap = marker.icon.bitmap;
        int width = bitmap != null ? bitmap.getWidth() : (int) (22 * density);
        int height = bitmap != null ? bitmap.getHeight() : (int) (36 * density);
        out.set(p.x - width / 2, p.y - height, p.x - width / 2 + width, p.y);
    }

    private void drawDefaultMarker(Canvas canvas, Rect bounds) {
        float radius = bounds.width() / 2f;
        Path pin = new Path();
        pin.moveTo(bounds.centerX(), bounds.bottom);
        pin.lineTo(bounds.left + radius * 0.3f, bounds.top + radius * 1.6f);
        pin.lineTo(bounds.right - radius * 0.3f, bounds.top + radius * 1.6f);
        pin.close();
        pin.addCircle(bounds.centerX(), bounds.top + radius, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffea4335);
        canvas.drawPath(pin, paint);
        paint.setColor(0xff8c1a10);
        canvas.drawCircle(bounds.centerX(), bounds.top + radius, radius / 3f, paint);
    }

    /**
     * The adapter's window, else its contents in a white frame, else the title in a white frame;
     * nothing when there is none of these.
     */
    private void drawInfoWindow(Canvas canvas, Marker marker, Rect markerBounds, float density,
                                GoogleMap.InfoWindowAdapter adapter, View host) {
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        View contents = window == null && adapter != null ? adapter.getInfoContents(marker) : null;
        int pad = (int) (8 * density);
        int width;
        int height;
        if (window != null || contents != null) {
            View view = window != null ? window : contents;
            view.measure(View.MeasureSpec.makeMeasureSpec(host.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(host.getHeight(), View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            width = view.getMeasuredWidth() + (window == null ? 2 * pad : 0);
            height = view.getMeasuredHeight() + (window == null ? 2 * pad : 0);
            if (width <= 0 || height <= 0) {
                return;
            }
            placeInfoWindow(markerBounds, width, height);
            if (window == null) {
                drawFrame(canvas);
            }
            canvas.save();
            canvas.translate(infoWindowRect.left + (window == null ? pad : 0), infoWindowRect.top + (window == null ? pad : 0));
            // The adapter's view is drawn again on each redraw, so changes to it show at once; the
            // real map draws a snapshot taken when the window opens and needs showInfoWindow to be
            // called again.
            view.draw(canvas);
            canvas.restore();
        } else if (marker.title != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(14 * density);
            width = (int) paint.measureText(marker.title) + 2 * pad;
            height = (int) (paint.getFontSpacing()) + 2 * pad;
            placeInfoWindow(markerBounds, width, height);
            drawFrame(canvas);
            paint.setColor(0xff202124);
            canvas.drawText(marker.title, infoWindowRect.left + pad, infoWindowRect.top + pad - paint.ascent(), paint);
        }
    }

    private void placeInfoWindow(Rect markerBounds, int width, int height) {
        int left = markerBounds.centerX() - width / 2;
        infoWindowRect.set(left, markerBounds.top - height, left + width, markerBounds.top);
    }

    private void drawFrame(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawRect(infoWindowRect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xffbdbdbd);
        canvas.drawRect(infoWindowRect, paint);
    }
}
