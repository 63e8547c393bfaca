// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model.Marker): a marker on a stand-in
// map, with its id, position, image and info window state.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MapContent content;
    private final String id;
    LatLng position;
    BitmapDescriptor icon;
    String title;

    Marker(MapContent content, String id, MarkerOptions options) {
        this.content = content;
        this.id = id;
        this.position = options.position;
        this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
        this.title = options.title;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        content.changed();
    }

    public void showInfoWindow() {
        content.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        content.hideInfoWindow(this);
    }

    public void remove() {
        content.remove(this);
    }
}
