// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps.GoogleMap). It keeps its
// markers, shapes, camera and listeners and draws them on its MapView over a plain background (no
// map tiles). Taps reach the listeners it holds (info window, marker, map click; a marker click
// not consumed shows the marker's info window and centres on it), drags and pinches move the
// camera, and each camera change is reported to the camera listener on the main thread.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Only its type is used here (the app passes null): the stand-in's camera moves are instant. */
    public interface CancelableCallback {
    }

    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final UiSettings uiSettings = new UiSettings(this);
    private final MapContent content = new MapContent(new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    });

    private MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraUpdate pendingUpdate;
    private boolean loaded;
    private boolean cameraChangePosted;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The flag is only kept: unlike Google Maps, no location dot is drawn and no location
        // permission is checked, where Google Maps throws SecurityException without one.
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** Called once the map view has been laid out, or at once (posted) if it already has been. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded) {
            postMapLoaded();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return content.addMarker(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return content.addPolygon(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return content.addPolyline(options);
    }

    public void clear() {
        content.clear();
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width(), height(), density);
    }

    public CameraPosition getCameraPosition() {
        // Tilt and bearing are always 0 here, since this stub has no way to change them.
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once, as moveCamera does, where Google Maps animates the camera.
        apply(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored, and unlike Google Maps' CancelableCallback this one has no
        // onFinish or onCancel to call.
        apply(update);
    }

    // ---- the stand-in's own workings, used by MapView ----

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    void attach(MapView mapView) {
        view = mapView;
        invalidate();
    }

    void invalidate() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    private int width() {
        return view != null ? view.getWidth() : 0;
    }

    private int height() {
        return view != null ? view.getHeight() : 0;
    }

    /** The view got a size: a bounds update waiting for it is carried out, and the map is loaded. */
    void onSizeChanged(MapView mapView) {
        if (mapView != view || width() <= 0 || height() <= 0) {
            return;
        }
        if (pendingUpdate != null) {
            CameraUpdate update = pendingUpdate;
            pendingUpdate = null;
            apply(update);
        } else {
            postCameraChange();
        }
        if (!loaded) {
            loaded = true;
            postMapLoaded();
        }
    }

    private void postMapLoaded() {
        post(new Runnable() {
            @Override
            public void run() {
                if (onMapLoadedCallback != null) {
                    onMapLoadedCallback.onMapLoaded();
                }
            }
        });
    }

    private void apply(CameraUpdate update) {
        switch (update.kind) {
            case CameraUpdate.TO_LAT_LNG:
                setCamera(update.latLng, update.zoom != null ? update.zoom : zoom);
                break;
            case CameraUpdate.TO_BOUNDS:
                int w = update.width > 0 ? update.width : width();
                int h = update.height > 0 ? update.height : height();
                if (w <= 0 || h <= 0) {
                    // Until the map view is laid out there is no size to fit the bounds in.
                    pendingUpdate = update;
                    return;
                }
                double west = Projection.x(update.bounds.southwest.longitude);
                double east = Projection.x(update.bounds.northeast.longitude);
                if (east < west) {
                    east += 1;
                }
                double north = Projection.y(update.bounds.northeast.latitude);
                double south = Projection.y(update.bounds.southwest.latitude);
                double zoom0 = Projection.worldSize(0, density);
                double fit = Math.min(Math.max(1, w - 2 * update.padding) / ((east - west) * zoom0),
                        Math.max(1, h - 2 * update.padding) / ((south - north) * zoom0));
                float newZoom = Double.isInfinite(fit) || Double.isNaN(fit) ? MAX_ZOOM : (float) (Math.log(fit) / Math.log(2));
                setCamera(Projection.latLng((west + east) / 2, (north + south) / 2), newZoom);
                break;
            case CameraUpdate.SCROLL_BY:
                scrollBy(update.xPixel, update.yPixel);
                break;
        }
    }

    private void setCamera(LatLng newTarget, float newZoom) {
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        invalidate();
        postCameraChange();
    }

    void scrollBy(float xPixel, float yPixel) {
        double size = Projection.worldSize(zoom, density);
        setCamera(Projection.latLng(Projection.x(target.longitude) + xPixel / size,
                Projection.y(target.latitude) + yPixel / size), zoom);
    }

    void zoomBy(float amount) {
        setCamera(target, zoom + amount);
    }

    /** Camera changes are reported once per main-thread turn, after the move. */
    private void postCameraChange() {
        if (cameraChangePosted) {
            return;
        }
        cameraChangePosted = true;
        post(new Runnable() {
            @Override
            public void run() {
                cameraChangePosted = false;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(getCameraPosition());
                }
            }
        });
    }

    void onTap(int x, int y) {
        if (uiSettings.zoomControlsEnabled) {
            if (zoomButton(0).contains(x, y)) {
                zoomBy(1);
                return;
            }
            if (zoomButton(1).contains(x, y)) {
                zoomBy(-1);
                return;
            }
        }
        Marker marker = content.infoWindowAt(x, y);
        if (marker != null) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
            return;
        }
        marker = content.markerAt(x, y, getProjection(), density);
        if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                setCamera(marker.getPosition(), zoom);
            }
            return;
        }
        content.hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }

    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_NORMAL ? 0xffebe7df : 0xff3d4a3a);
        content.draw(canvas, getProjection(), density, infoWindowAdapter, view);
        if (uiSettings.zoomControlsEnabled) {
            for (int i = 0; i < 2; i++) {
                Rect button = zoomButton(i);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xf0ffffff);
                canvas.drawRect(button, paint);
                paint.setColor(0xff5f6368);
                paint.setStrokeWidth(2 * density);
                float half = button.width() / 4f;
                canvas.drawLine(button.centerX() - half, button.centerY(), button.centerX() + half, button.centerY(), paint);
                if (i == 0) {
                    canvas.drawLine(button.centerX(), button.centerY() - half, button.centerX(), button.centerY() + half, paint);
                }
            }
        }
    }

    /** Zoom in (0) above zoom out (1), at the bottom right. */
    private Rect zoomButton(int index) {
        int size = (int) (40 * density);
        int margin = (int) (12 * density);
        int right = width() - margin;
        int bottom = height() - margin - (1 - index) * size;
        return new Rect(right - size, bottom - size, right, bottom);
    }
}
