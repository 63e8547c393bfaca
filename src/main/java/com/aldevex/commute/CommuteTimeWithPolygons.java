/*
 * Pairs a commute time with its list of region polygons; both are set once in the constructor and
 * only read back afterwards.
 */
package com.aldevex.commute;

import com.aldevex.commute.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class CommuteTimeWithPolygons {

	private CommuteTime commuteTime;
	private List<CoordinateRegionPolygon> polygons;

	public CommuteTimeWithPolygons(CommuteTime commuteTime, List<CoordinateRegionPolygon> polygons) {
		this.commuteTime = commuteTime;
		this.polygons = polygons;
	}

	public CommuteTime getCommuteTime() {
		return commuteTime;
	}

	public List<CoordinateRegionPolygon> getPolygons() {
		return polygons;
	}

}
