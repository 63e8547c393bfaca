package com.aldevex.maps.overlay;

import com.aldevex.maps.MapItem;

/**
 * Subclass of MapItem implementation for use in this overlay
 */
class MarkerSelection extends MapItem<MarkerItem> {

    /**
     * The marker this selection points at. Callers read its drawable and position through
     * getItem().
     */
    private MarkerItem item;

    public MarkerSelection(Object data, MarkerItem item) {
        super(data);
        this.item = item;
    }

    /**
     * Get the marker item
     */
    public MarkerItem getItem() {
        return item;
    }
}
