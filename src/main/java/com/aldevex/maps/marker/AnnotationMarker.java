/*
 * Pairs an annotation, held by MapItem, with the map marker that shows it, so callers can reach
 * both.
 */
package com.aldevex.maps.marker;

import com.google.android.gms.maps.model.Marker;
import com.aldevex.maps.MapItem;

class AnnotationMarker extends MapItem<Marker> {

	private Marker marker;

	public AnnotationMarker(Object annotation, Marker marker) {
		super(annotation);
		this.marker = marker;
	}

	public Marker getMarker() {
		return marker;
	}
}
