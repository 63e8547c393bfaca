/*
 * Carries a name and a boolean flag, set once at construction and read through getters.
 */
package com.aldevex.events;

/**
 * Data for named flag events.
 */
public class NamedFlagEvent {
	private String name;
	private boolean enabled;
	
	public NamedFlagEvent( String name, boolean enabled ) {
		this.name = name;
		this.enabled = enabled;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
