package com.aldevex.events;

import com.aldevex.views.NavigationMenuView;

/**
 * The <code>MenuButtonEvent</code> class represents when a menu button has
 * been selected.
 */
public class MenuButtonEvent {
	
	private NavigationMenuView.MenuButton button;
	private boolean selected;
	private boolean visible;
	
	/**
	 * Creates a new MenuButtonEvent instance for menu button state.
	 * @param button The menu button
	 * @param selected Is the button selected?
	 * @param visible Is the button visible?
	 */
	public MenuButtonEvent( NavigationMenuView.MenuButton button, boolean selected, boolean visible ) {
		// Flags are stored as given, so a hidden button can still report itself as selected.
		this.selected = selected;
		this.visible = visible;
		this.button = button;
	}
	
	/**
	 * Returns the menu button.
	 * @return The menu button
	 */
	public NavigationMenuView.MenuButton getButton() {
		return button;
	}
	
	/**
	 * Determines if the button is selected.
	 * @return Is the button selected?
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Determines if the button is visible.
	 * @return Is the button visible?
	 */
	public boolean isVisible() {
		return visible;
	}
}
