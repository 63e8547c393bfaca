/*
 * Wraps one map marker with an attached data object and a favorite flag, and turns osmdroid's
 * state bits into drawable states each time the marker is fetched.
 */
package com.aldevex.maps.overlay;

import android.graphics.drawable.Drawable;

import com.aldevex.R;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * A single marker in the Osmdroid MapView
 */
public class MarkerItem extends OverlayItem {
    Object data;
    boolean favorite;

    public MarkerItem(org.osmdroid.api.IGeoPoint point, Object data, boolean favorite) {
        super(null, null, point);
        this.data = data;
        this.favorite = favorite;
    }

    /**
     * Get arbitrary data attached to this marker
     */
    public Object getData() {
        return data;
    }

    /**
     * Bits 1, 2 and 4 map to pressed, selected and focused, and favorite adds its own state; for
     * bitset 3 on a favorite the set is pressed, selected, favorite, and four slots fit every
     * case.
     */
    @Override
    public Drawable getMarker(int stateBitset) {
        final int[] stateSet = new int[4];
        int stateCount = 0;
        if((stateBitset & 1) > 0) {
            stateSet[stateCount++] = android.R.attr.state_pressed;
        }
        if((stateBitset & 2) > 0) {
            stateSet[stateCount++] = android.R.attr.state_selected;
        }
        if((stateBitset & 4) > 0) {
            stateSet[stateCount++] = android.R.attr.state_focused;
        }
        if (favorite) {
            // favorites additionally get the favorite state
            stateSet[stateCount++] = R.attr.state_favorite;
        }
        mMarker.setState(stateSet);
        return mMarker;
    }
}
