package com.aldevex.events;

/**
 * The <code>CountEvent</code> class represents an event containing count data.
 */
public class CountEvent {
	
	/**
	 * Stays -1 with the boolean constructor. Enabled stays false with the int constructor.
	 */
	private int count = -1;
	private boolean enabled;
	
	public CountEvent( int count ) {
		this.count = count;
	}
	
	public CountEvent( boolean enabled ) {
		this.enabled = enabled;
	}

	public int getCount() {
		return count;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
