package com.aldevex.maps.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.aldevex.BaseApplication;
import com.aldevex.maps.MapItem;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ItemizedOverlay;

/**
 * An overlay that displays markers on the MapView
 */
class MarkerOverlay extends ItemizedOverlay {

    /**
     * Positions used by createItem(int), getMarkerItem(int) and onTap(int) all index into this
     * list, so its order is the overlay's item order.
     */
    List<MarkerItem> items = new ArrayList<MarkerItem>();
    MarkerListener listener;

    @Override
    protected OverlayItem createItem(int position) {
        return getMarkerItem(position);
    }

    public MarkerOverlay(Drawable defaultMarker, MarkerListener listener) {
        // The overlay gets the application-wide instance from BaseApplication, not the activity
        // that shows the map.
        super(BaseApplication.getInstance(), defaultMarker);
        this.listener = listener;
    }

    /**
     * Add a new marker to the overlay
     *
     * @param lat marker latitude
     * @param lon marker longitude
     * @param data arbitrary data associated with marker
     * @param icon marker icon
     * @param favorite whether the marker represents a favorite
     */
    void addItem(double lat, double lon, Object data, Drawable icon, boolean favorite) {
        final GeoPoint p = new GeoPoint(lat, lon);
        final MarkerItem item = new MarkerItem(p, data, favorite);
        item.setMarker(boundToHotspot(icon, OverlayItem.HotspotPlace.BOTTOM_CENTER));
        // Unlike clearItems(), adding does not call populate(); refresh() is the path that does.
        this.items.add(item);
    }

    /**
     * Find the overlay item associated with the given data
     */
    MapItem findItem(Object data) {
        // Null data, or no marker with equal data, gives null. The first equal marker wins, so
        // later duplicates are never returned. Each hit builds a new MarkerSelection.
        MapItem item = null;
        if (data != null) {
            for (int i = 0, size = this.items.size(); i < size; i++) {
                MarkerItem markerItem = this.items.get(i);
                if (data.equals(markerItem.getData())) {
                    item = new MarkerSelection(markerItem.getData(), markerItem);
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Select the given item (from MarkerSelection)
     */
    void select(final MapItem item) {
        // Null and any MapItem that is not a MarkerSelection both end in the deselect branch.
        if (item != null && (item instanceof MarkerSelection)) {
            // if we were given a registered item, focus its marker
            MarkerItem markerItem = ((MarkerSelection)item).getItem();
            if (markerItem != null) {
                setFocus(markerItem);
            }
        } else {
            // else deselect all
            setFocus((MarkerItem)null);
        }
    }

    /**
     * Repopulate data and redraw the overlay
     */
    void refresh () {
        populate();
    }

    /**
     * Clear all items from the overlay
     */
    void clearItems() {
        this.items.clear();
        populate();
    }

    protected MarkerItem getMarkerItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * The selection is cleared before the listener runs. The touch pixel is projected and turned
     * from E6 into degrees, e.g. 47606200 / 1e6 = 47.6062.
     */
    @Override
    public boolean onLongPress(MotionEvent event, MapView view) {
        // deselect all, notify listener of long press
        setFocus((MarkerItem)null); // select null to deselect
        if (listener != null) {
            // Touch coordinates are truncated to whole pixels before projection.
            final org.osmdroid.api.IGeoPoint geoPoint = view.getProjection().fromPixels(
                    (int)event.getX(), (int)event.getY());
            listener.onMapLongPress(geoPoint.getLatitudeE6() / 1e6,
                    geoPoint.getLongitudeE6() / 1e6);
        }
        return super.onLongPress(event, view);
    }

    @Override
    protected boolean onTap(final int i) {
        // notify listener that this item was selected
        if (listener != null) {
            final MarkerItem item = this.items.get(i);
            listener.onMarkerSelected(new MarkerSelection(item.getData(), item));
        }
        // Always returns false, whether or not a listener was told.
        return false;
    }

    @Override
    public boolean onSnapToItem(int screenX, int screenY, Point reuse, org.osmdroid.api.IMapView mapView) {
        // Always returns false, for every screen position.
        return false;
    }

    //
    // INTERFACES
    //

    /**
     * Marker listener
     */
    static interface MarkerListener {
        /**
         * Latitude and longitude arrive in decimal degrees.
         */
        void onMapLongPress(double lat, double lon);
        void onMarkerSelected(MarkerSelection ms);
    }
}
