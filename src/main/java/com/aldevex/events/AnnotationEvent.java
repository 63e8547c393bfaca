/*
 * Bundles a home annotation, its list position and an event type, or instead a set of filter
 * criteria, to be delivered as an event.
 */
package com.aldevex.events;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;

public class AnnotationEvent {
	
	public static enum Type { DeepLink, ListingIds, MortgageCalculator, UpdateMarker, Selected, SelectedFavorite }
	
	private Type type;
	private int position;
	private HomeAnnotation annotation;
	private FilterCriteria filterCriteria;
	
	public AnnotationEvent( Type type, HomeAnnotation annotation ) {
		// Position -1 means the event has no list position.
		this( type, annotation, -1 );
	}

	public AnnotationEvent( Type type, HomeAnnotation annotation, int position ) {
		this.type = type;
		this.position = position;
		this.annotation = annotation;
	}
	
	/**
	 * Filter-based events always have type ListingIds, a null annotation and position left at 0.
	 */
	public AnnotationEvent( FilterCriteria filterCriteria ) {
		this.filterCriteria = filterCriteria;
		this.type = Type.ListingIds;
	}

	public int getPosition() {
		return position;
	}

	public Type getType() {
		return type;
	}

	public HomeAnnotation getAnnotation() {
		return annotation;
	}
	
	public FilterCriteria getFilterCriteria() {
		return filterCriteria;
	}
}
