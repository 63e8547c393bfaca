package com.aldevex.maps.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aldevex.R;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.MarketRegion;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * OSMdroid implementation of the MraMapFragment class
 */
public class MapFragment extends MraMapFragment implements MarkerOverlay.MarkerListener, MoveAwareMapView.MapMoveListener {

    private MoveAwareMapView mapView;
    private RotationOverlay rotationOverlay;

    private org.osmdroid.views.overlay.compass.CompassOverlay locationOverlay;
    private org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay compassOverlay;
    private MarkerOverlay markerOverlay;
    private PolygonOverlay regionOverlay;
    private PolygonOverlay regionsOverlay;

    @Override
    protected View createOverlayView() {
        // create and configure the osmdroid map view
        this.mapView = new MoveAwareMapView(getActivity(), 256);
        this.mapView.setMapMoveListener(this);

        // use software rendering for the map view
        getPolygonDrawColor();
        return this.mapView;
    }

    /**
     * Despite its name, this only switches the map view to the software layer type.
     */
    private void getPolygonDrawColor() {
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //get parent activity
        final Activity activity = getActivity();

        // configure the map view
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        locationOverlay = new org.osmdroid.views.overlay.compass.CompassOverlay(activity,
                new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(activity), mapView);
        compassOverlay = new org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay(
                new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(activity), mapView);
        rotationOverlay = new RotationOverlay(activity, mapView);
        // setup marker overlay
        Drawable defaultMarker = getResources().getDrawable(
                R.drawable.marker_default);
        this.markerOverlay = new MarkerOverlay(defaultMarker, this);
        mapView.getOverlays().add(markerOverlay);

        mapView.setMultiTouchControls(true);
        // Zoom is kept at 2 or higher.
        mapView.setMinZoomLevel(2.0); // earth wide

        // notify the map listener once the view has been laid out
        final ViewTreeObserver observer = mapView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint ("NewApi")
                public void onGlobalLayout() {
                    // Cleanup the listener so we don't re-run it on layout events.
                    if (mapView.getViewTreeObserver() != null) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if (mapListener != null) {
                        mapListener.onFragmentReady(MapFragment.this);
                    }

                }
            });
        }

    }

    @Override
    public void onPause() {
        compassOverlay.disableMyLocation();
        locationOverlay.disableCompass();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the compass with what getMyLocationProvider() returns.
        compassOverlay.enableMyLocation(compassOverlay.getMyLocationProvider());
    }

    /**
     * Places a marker on the map view.
     *
     * @param data arbitrary data associated with the marker
     * @param icon marker icon
     */
    @Override
    protected void addMarkerView(double lat, double lon, Object data, Drawable icon,
                                 boolean favorite) {
        // Markers added before onActivityCreated are dropped, because markerOverlay is still null.
        if (this.markerOverlay != null) {
            this.markerOverlay.addItem(lat, lon, data, icon, favorite);
        }
    }

    /**
     * Search for and return the MapItem representing the object annotation
     *
     * @param annotation The data used to find a corresponding item
     * @return The map item for the annotation
     */
    @Override
    public MapItem createAnnotationView(Object annotation) {
        // search
        return this.markerOverlay != null ? this.markerOverlay.findItem(annotation) : null;
    }

    /**
     * Set selected annotation for native maps
     */
    @Override
    public void setSelectedAnnotation(MapItem annotation) {
        if (this.markerOverlay != null) {
            this.markerOverlay.select(annotation);
            // manually redraw
            this.mapView.invalidate();
        }
    }

    /**
     * Repopulates the markers and redraws the map view.
     */
    @Override
    public void refreshMap() {
        // There is no null check here, unlike addMarkerView. This must not run before
        // onActivityCreated.
        this.markerOverlay.refresh();
        this.mapView.invalidate();
    }

    /**
     * Draw a polygon
     */
    @Override
    public void drawPolygon(CoordinateRegionPolygon polygon, float width, int color, int fillColor){
        // initialize the overlay
        if (regionOverlay == null) {
            // getActivity() must be non-null, so the fragment must be attached.
            regionOverlay = new PolygonOverlay(getActivity().getApplicationContext());
            // Index 0 puts this overlay before the marker overlay in the list.
            mapView.getOverlays().add(0, regionOverlay);
            mapView.invalidate();
        }
        // Each call adds another shape. Shapes accumulate until clearPolygonOverlays() drops the
        // overlay.
        regionOverlay.addPolygon(polygon, width, color, fillColor);
    }

    /**
     * Draw a group of polygons
     */
    @Override
    public void drawPolygonGroup(List<CoordinateRegionPolygon> polygons, float width, int color,
                                 int fillColor, String text) {
        if (regionsOverlay == null) {
            regionsOverlay = new PolygonOverlay(getActivity().getApplicationContext());
            mapView.getOverlays().add(0, regionsOverlay);
        }
        regionsOverlay.addPolygons(polygons, width, color, fillColor, text);
        mapView.invalidate();
    }

    /**
     * Clear all markers/pins from the native map view
     */
    @Override
    public void clearMarkerViews() {
        this.markerOverlay.clearItems();
    }

    /**
     * Clear the overlay markers on the MapView
     */
    @Override
    public void addAnnotationMarkers(List<HomeAnnotation> markers) {
        this.markerOverlay.clearItems();
    }

    @Override
    public void clearPolygonOverlays() {
        if (regionOverlay != null) {
        //clear shape overlay
            regionOverlay.clearShapes();
            //clear borders from MapView
            mapView.getOverlays().remove(regionOverlay);
            // Nulling the field makes the next drawPolygon create and insert a fresh overlay.
            regionOverlay = null;
        }
    }

    @Override
    protected void updatePolygonOverlays () {
        if (regionsOverlay != null) {
            //clear shape overlay.
            regionsOverlay.clearShapes();
            //clear borders from MapView
            mapView.getOverlays().remove(regionsOverlay);
            // Nulling the field makes the next drawPolygonGroup create and insert a fresh overlay.
            regionsOverlay = null;
        }
    }

    @Override
    public void removePolygonGroup(String groupId) {
        if (regionsOverlay != null) {
        //remove shape
            regionsOverlay.removeShape(groupId);
            mapView.invalidate();
        }
    }

    @Override
    public void dismissBalloon() {
        super.dismissBalloon();
        // if we selected an item, we need to deselect it
        if (this.markerOverlay != null) {
            // Passing null clears the selection, as select(null) does.
            this.markerOverlay.setFocus((MarkerItem)null);
            mapView.invalidate();
        }
    }

    @Override
    public int getVisibleMarkerCount() {
        return 0;
    }

    @Override
    public MarketRegion getVisibleRegion() {
        CoordinateRegionCenterSpan result = null;

        // Spans in degrees. The result is null if the view is missing or
        // either span is zero or negative.
        if (this.mapView != null) {
            final org.osmdroid.api.IGeoPoint center = this.mapView.getMapCenter() ;

            final double latSpan = this.mapView.getLatitudeSpanDouble();
            final double lonSpan = this.mapView.getLongitudeSpanDouble();
            if (latSpan > 0 && lonSpan > 0)
                result = new CoordinateRegionCenterSpan(center.getLatitudeE6() / 1e6,
                        center.getLongitudeE6() / 1e6, latSpan, lonSpan);
        }
        return result;
    }

    /**
     * Animate the map to the rectangular area defined by the coordinate and span
     */
    @Override
    protected void animateRegion(double lat, double lon, double latSpan, double lonSpan,
                                 boolean animated) {
        if (this.mapView != null) {
            // A region without positive spans leaves the zoom untouched and only recenters.
            if (latSpan > 0 && lonSpan > 0) {
                // check that mapView has been created and sized, else it will crash
                if (mapView.getWidth() > 0 && mapView.getHeight() > 0)
                    this.mapView.getController().zoomToSpan((int)(latSpan * 1e6), (int)(lonSpan * 1e6));
                else
                    this.mapView.getController().setZoom(14);
            }

            // The int cast truncates toward zero, e.g. 40.7128 becomes 40712800. Zoom is set
            // before centring.
            final GeoPoint point = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
            if (animated) {
                this.mapView.getController().animateTo(point);
            } else {
                this.mapView.getController().setCenter(point);
            }
        }
    }

    /**
     * Scroll the map by the x and y pixel coordinates
     */
    @Override
    public void scrollTo(int x, int y, boolean animated) {
        if (mapView != null) {
            // The animated path treats x and y as offsets from the view centre. On a 1080 px wide
            // view, x = 100 targets pixel 640. The other path hands x and y straight to
            // scrollBy(x, y).
            if (animated) {
                org.osmdroid.api.IGeoPoint point =
                        mapView.getProjection().fromPixels(
                                mapView.getWidth() / 2 + x,
                                mapView.getHeight() / 2 + y);

                mapView.getController().animateTo(point);
            } else {
                mapView.getController().scrollBy(x, y);
            }
        }
    }

    /**
     * Enable/Disable the built in location tracking
     */
    @Override
    public void setLocationTracking(boolean enabled) {
        if (mapView != null) {
            if (enabled) {
                mapView.getOverlays().add(compassOverlay);
                compassOverlay.enableMyLocation(new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(getActivity()));
            } else {
                mapView.getOverlays().remove(compassOverlay);
                compassOverlay.disableMyLocation();
            }
        }
    }

    /**
     * Satellite mode changes are ignored by this map view
     */
    @Override
    protected void onSatelliteChanged(boolean enabled) {
    }

    /**
     * Sets built in zoom controls visible
     */
    @Override
    public void setCommuteTimeEnabled(boolean used) {
        // This only toggles the built-in zoom controls.
        if (mapView != null)
            mapView.setBuiltInZoomControls(used);
    }

    //
    // LISTENERS
    //

    @Override
    public void onMapLongPress(double lat, double lon) {
        // alert parent, which handles saving custom locations
        this.notifyLocationSelected(lat, lon);
    }

    @Override
    public void onMarkerSelected(MarkerSelection markerSelection) {
        // mark that item as selected
        this.markerOverlay.setFocus(markerSelection.getItem());
        // manually redraw to update display
        this.mapView.invalidate();
        // notify parent that a property was selected
        notifyAnnotationSelected(markerSelection);
    }

    @Override
    public void onMapMoved(GeoPoint center, int latSpanE6, int lonSpanE6, int zoom) {
        // make sure the listener exists before generating the event
        if (this.mapListener != null) {
            final CoordinateRegionCenterSpan crcs = new CoordinateRegionCenterSpan(
                    center.getLatitudeE6() / 1e6, center.getLongitudeE6() / 1e6, latSpanE6 / 1e6,  lonSpanE6 / 1e6);
            notifyMapMoved(crcs, zoom);
        }
    }

    /**
     * The projected point is made view-relative by subtracting the projection of view pixel (0,0).
     * For example, 5120 - 4800 gives 320. It returns null outside 0..width and 0..height; the
     * edges count as inside.
     */
    private Point toScreenPoint(org.osmdroid.api.IGeoPoint geoPoint) {
        final Point point  = new Point();
        final org.osmdroid.views.Projection proj = mapView.getProjection();
        proj.toPixels(geoPoint, point);
        final org.osmdroid.api.IGeoPoint origin = proj.fromPixels(0, 0);
        final Point offset = new Point();
        proj.toPixels(origin, offset);
        point.x -= offset.x;
        point.y -= offset.y;
        if (point.x > mapView.getWidth() || point.y > mapView.getHeight() ||
                point.x < 0 || point.y < 0) {
            return null;
        }
        return point;
    }

    /**
     * Converts a screen point into a coordinate
     */
    @Override
    protected Coordinate toCoordinate(final Point point) {
        // Returns null when there is no map view.
        Coordinate coordinate = null;
        if (this.mapView != null ) {
            final org.osmdroid.api.IGeoPoint geoPt =
                    mapView.getProjection().fromPixels(point.x, point.y);
            coordinate = new Coordinate(geoPt.getLatitudeE6() / 1e6,
                    geoPt.getLongitudeE6() / 1e6);

        }
        return coordinate;
    }

    @Override
    protected View getMapView() {
        return this.mapView;
    }

    @Override
    protected Rect getBalloonBounds(MapItem annotation) {
        // use marker icon width and height to create balloon rectangle
        Rect rect = new Rect();
        if ((annotation instanceof MarkerSelection)) {
        // compute bounds from marker icon
            final Drawable drawable = ((MarkerSelection)annotation).getItem().getMarker(0);
            if (drawable != null) {
                final org.osmdroid.api.IGeoPoint point = ((MarkerSelection) annotation).getItem().getPoint();
            // convert lat lon to screen coordinates
                final Point screenPoint  = toScreenPoint(point);
            // make rectangle, unless the marker is off screen
                if (screenPoint != null) {
                    // Odd widths are split so the rect keeps the full width. With 31 px, left is
                    // x-15 and right is x+16. The bottom sits on the point, a full icon height
                    // below the top.
                    rect.left = screenPoint.x - drawable.getIntrinsicWidth() / 2;
                    rect.right = screenPoint.x + (drawable.getIntrinsicWidth() + 1) / 2;
                    rect.top   = screenPoint.y - drawable.getIntrinsicHeight();
                    rect.bottom = screenPoint.y;
                }
            }
        }
        return rect;
    }
}
