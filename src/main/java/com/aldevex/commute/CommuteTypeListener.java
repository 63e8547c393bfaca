package com.aldevex.commute;

import com.aldevex.commute.constants.CommuteType;

/**
 * Gets the travel minutes together with the commute type that changed.
 */
public interface CommuteTypeListener {
	void onCommuteTypeChanged(int minutes, CommuteType type);
}
