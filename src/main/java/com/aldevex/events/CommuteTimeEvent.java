/*
 * Reports an apply, clear or failure outcome for commute times, along with an applied flag and the
 * affected times.
 */
package com.aldevex.events;

import com.aldevex.commute.models.CommuteTime;

public class CommuteTimeEvent {
	
	public static enum State { Apply, Clear, Failure }
	
	private State state;
	private boolean applied;
	private CommuteTime[] commuteTimes;
	
	/**
	 * When no times are passed, the varargs array is empty, not null.
	 */
	public CommuteTimeEvent( State state, boolean applied, CommuteTime... commuteTimes ) {
		this.commuteTimes = commuteTimes;
		this.applied = applied;
		this.state = state;
	}

	public State getState() {
		return state;
	}
	
	public boolean isApplied() {
		return applied;
	}

	public CommuteTime[] getCommuteTimes() {
		return commuteTimes;
	}
}
