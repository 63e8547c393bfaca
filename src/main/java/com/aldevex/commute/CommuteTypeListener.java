package com.aldevex.commute;

import com.aldevex.commute.constants.CommuteType;

/**
 * Gets the slot offset together with the commute type that changed.
 */
public interface CommuteTypeListener {
	void onCommuteTypeChanged(int offset, CommuteType type);
}
