package com.aldevex.events;

public class UserAccountEvent {

	/**
	 * SUCCESSFUL is the only result value; a caller can otherwise pass only null.
	 */
	public static enum UserAccountAction { LOGIN, LOGOUT, REGISTER }
	public static enum UserAccountResult { SUCCESSFUL }
	
	private UserAccountAction action;
	private UserAccountResult result;
	private boolean forced;
	
	/**
	 * Creates a new user action event.
	 * @param action The account action
	 * @param result The result of the action
	 */
	public UserAccountEvent( UserAccountAction action, UserAccountResult result ) {
		// With this constructor, forced is false.
		this.action = action;
		this.result = result;
	}
	
	/**
	 * Creates a new user action event.
	 * @param action The account action
	 * @param result The result of the action
	 * @param forced Whether the action was forced
	 */
	public UserAccountEvent( UserAccountAction action, UserAccountResult result, boolean forced ) {
		this.action = action;
		this.result = result;
		this.forced = forced;
	}

	public UserAccountAction getAction() {
		return action;
	}

	public UserAccountResult getResult() {
		return result;
	}
	
	public boolean isForced() {
		return forced;
	}
}
