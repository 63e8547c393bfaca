/*
 * Describes the content of a navigation bar button, either a string resource id or literal text,
 * plus an enabled flag; hasContent tells whether either one was given.
 */
package com.aldevex.events;

import android.text.TextUtils;

import com.aldevex.widgets.NavigationBar;

/**
 * Data for NavBar buttons.
 */
public class NavBarButtonEvent {
	
	private boolean enabled;
	/**
	 * -1 means no resource id; the text constructors leave it at -1.
	 */
	private int resId = -1;
	private NavigationBar.NavBarButtonType buttonType;
	private boolean highlighted;
	private CharSequence text;
	
	public NavBarButtonEvent( int resId ) {
		this( resId, false );
	}
	
	public NavBarButtonEvent( int resId, boolean enabled ) {
		this.resId = resId;
		this.enabled = enabled;
	}
	
	public NavBarButtonEvent( CharSequence text ) {
		this( text, false );
	}
	
	public NavBarButtonEvent( CharSequence text, boolean enabled ) {
		this.text = text;
		this.enabled = enabled;
	}

	public int getResId() {
		return resId;
	}
	
	public CharSequence getText() {
		return text;
	}

	public boolean hasContent() {
		// True when the text is non-empty or a resource id was given; for example, text "" with
		// resId -1 gives false.
		return ( ! TextUtils.isEmpty( text ) ) || ( resId != -1 );
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public NavigationBar.NavBarButtonType getButtonType() {
		return buttonType;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}
	
	public boolean hasButtonType() {
		return buttonType != null;
	}
}
