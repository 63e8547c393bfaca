package com.aldevex.util;

/**
 * Interface to provide a standard way to determine if an object and/or task is cancelled.
 */
public interface Cancelable {

	/**
	 * @return true if cancelled, else false.
	 */
	public boolean isCancelled();
}
