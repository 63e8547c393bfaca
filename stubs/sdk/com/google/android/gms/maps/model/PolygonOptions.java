// Stand-in for Google Maps' PolygonOptions (com.google.android.gms.maps.model.PolygonOptions): the
// outline, holes, stroke and fill of a polygon to add. Defaults: black 10 px stroke, no fill.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<LatLng>();
    final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    float strokeWidth = 10f;
    int strokeColor = 0xff000000;
    int fillColor = 0;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<LatLng>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
