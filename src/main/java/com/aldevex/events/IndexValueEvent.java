/*
 * Pairs an integer index with an optional double value.
 */
package com.aldevex.events;

/**
 * Data for index value events.
 */
public class IndexValueEvent {
	private int index;
	private double value;
	
	public IndexValueEvent( int index ) {
		// Without a value, getValue returns -1.
		this( index, -1 );
	}
	
	public IndexValueEvent( int index, double value ) {
		this.index = index;
		this.value = value;
	}
	
	public int getIndex() {
		return index;
	}
	
	public double getValue() {
		return value;
	}
}
