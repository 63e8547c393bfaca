/*
 * Carries an agent with the kind of change, BRANDED or SELECTED, and a selection flag, all fixed
 * at construction.
 */
package com.aldevex.events;

import com.aldevex.models.Agent;

public class AgentEvent {

	public static enum Type { BRANDED, SELECTED }
	
	private Agent agent;
	private Type type;
	private boolean selected;
	
	public Agent getAgent() {
		return agent;
	}

	public Type getType() {
		return type;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public AgentEvent( Agent agent, Type type ) {
		// Defaults selected to false.
		this( agent, type, false );
	}
	
	public AgentEvent( Agent agent, Type type, boolean selected ) {
		this.agent = agent;
		this.type = type;
		this.selected = selected;
	}

}
