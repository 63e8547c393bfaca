/*
 * Callback for background commute work, which delivers a token value, the polygons for a commute
 * time, or notice that a commute time finished loading.
 */
package com.aldevex.commute;

import com.aldevex.commute.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public interface CommuteCallback {
	void onTokenReceived(String value);

	void onCommuteTimePolygonsLoaded(CommuteTime time, List<CoordinateRegionPolygon> polygons);

	void onCommuteTimeLoaded(CommuteTime time);
}
