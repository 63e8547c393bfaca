/*
 * Holds the five strings of a start-up server message, set once in the constructor and read
 * through getters; it has no behaviour of its own.
 */
package com.aldevex.events;

/**
 * Data for a server message shown during start-up: title, message, the URL the OK button opens
 * and the two button texts.
 */
public class ProgressEvent {
	private String title;
	private String message;
	private String url;
	private String buttonText;
	private String cancelText;

	/**
	 * The order is title, message, url, then the OK and cancel texts; all five are strings, so
	 * swapped arguments still compile.
	 */
	public ProgressEvent( String title, String message, String url, String buttonText, String cancelText ) {
		this.title = title;
		this.message = message;
		this.url = url;
		this.buttonText = buttonText;
		this.cancelText = cancelText;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}

	public String getButtonText() {
		return buttonText;
	}

	public String getCancelText() {
		return cancelText;
	}
}
