package com.aldevex.maps.marker;

import com.google.android.gms.maps.model.c;
import com.aldevex.maps.MapItem;

/**
 * Links an annotation to its marker so a selection can find either one.
 */
class AnnotationMarker extends MapItem<c> {

	private c marker;

	public AnnotationMarker(Object annotation, c markerOverlay) {
		super(annotation);
		this.marker = markerOverlay;
	}

	public c getMarker() {
		return marker;
	}
}
