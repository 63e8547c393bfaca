// Stand-in for Google Maps' Polygon (com.google.android.gms.maps.model.Polygon): a filled shape on a
// stand-in map.
package com.google.android.gms.maps.model;

public final class Polygon {

    private final MapContent content;
    final PolygonOptions options;

    Polygon(MapContent content, PolygonOptions options) {
        this.content = content;
        this.options = options;
    }

    public void remove() {
        content.remove(this);
    }
}
