/*
 * Pairs a page URL with a title string resource id, both fixed at construction and read by whoever
 * handles the event.
 */
package com.aldevex.events;

/**
 * Asks the host screen to open a web page, with the string resource for its title.
 */
public class WebPageEvent {

	private String url;
	private int titleRes;

	public WebPageEvent( String url, int titleRes ) {
		this.url = url;
		this.titleRes = titleRes;
	}

	public String getUrl() {
		return url;
	}

	public int getTitleRes() {
		return titleRes;
	}
}
