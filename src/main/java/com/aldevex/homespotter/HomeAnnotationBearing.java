package com.aldevex.homespotter;

import android.location.Location;

import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

/**
 * Bearing information about an annotation. This class is responsible for providing bearing,
 * distance, and elevation angle information about an annotation.
 *
 */
public class HomeAnnotationBearing {
	
	private Coordinate coordinate;
	private double groundDistance;
	private double distance3d;
	private double bearing;
	private double elevationSin;
	private HomeAnnotation annotation;
	private boolean selected;
	
	/**
	 * Create a new HomeAnnotationBearing
	 * 
	 * @param annotation The HomeAnnotation object that this object will represent
	 * @param location The current location of the device
	 */
	public HomeAnnotationBearing(HomeAnnotation annotation, Location location) {
		this.annotation = annotation;
		coordinate = annotation.getCoordinate();
		// Computed once for the construction location. updateLocation does not refresh it.
		groundDistance = (coordinate != null) ? coordinate.distanceFromLocation(location) : 0;
		updateLocation(location);
	}
	
	/**
	 * update the object's location information based on a new device location
	 * 
	 * @param location The current location of the device
	 */
	public void updateLocation(Location location) {
		// Without a coordinate, distance, bearing and elevation stay 0.
		if(coordinate != null) {
			// Use the Pythagorean theorem to calculate the 3d distance
			
			double vertDistance =  location.getAltitude() - coordinate.getAltitude();
			double groundDist = coordinate.distanceFromLocation(location);
			// A 30 m height difference over 40 m of ground gives sqrt(900 + 1600) = 50 m.
			distance3d = Math.sqrt(Math.pow(vertDistance, 2) + Math.pow(groundDist, 2));
			
			// This is the sine of the height/distance ratio; with the numbers above it is sin(0.6)
			// ≈ 0.565. When device and coordinate coincide, the ratio is 0/0 and the result is
			// NaN.
			elevationSin = Math.sin(Math.abs(location.getAltitude() - coordinate.getAltitude()) / distance3d);
			
			// check for negative elevation angle
			if(location.getAltitude() > coordinate.getAltitude()) 
				elevationSin = -elevationSin;
			
			// Radians in (-π, π], measured from north toward east.
			bearing = bearingTo(location, coordinate);
		}
	}
	
	/**
	 * The 3-d distance from the current location to the annotation location
	 * 
	 * @return The 3-d distance (in meters)
	 */
	public double getDistance3d() {
		return distance3d;
	}
	
	/**
	 * The bearing (in radians) from the current location to the annotation location
	 * 
	 * @return The bearing (in radians)
	 */
	public double getBearing() {
		return bearing;
	}
	
	/**
	 * The distance (in meters) between the annotation and the current location
	 * 
	 * @return the distance (in meters)
	 */
	public double getGroundDistance() {
		return groundDistance;
	}
	
	/**
	 * The underlying object that this object represents
	 * 
	 * @return the underlying object
	 */
	public HomeAnnotation getAnnotation() {
		return annotation;
	}
	
	/** The cluster size of the underlying annotation, or -1 if there is no annotation. */
	public int getPosition() {
		int clusterSize = -1;
		// Returns the cluster size as-is, and -1 only when there is no annotation.
		clusterSize = (annotation != null) ? annotation.getClusterSize() : clusterSize;
		return clusterSize;
	}
	
	/**
	 * Get the coordinate for the underlying object
	 * 
	 * @return the coordinate
	 */
	public Coordinate getCoordinate() {
		return coordinate;
	}
	
	/**
	 * Set the object as selected
	 * 
	 * @param selected boolean indicating whether this object is selected.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Check if the object is selected
	 * 
	 * @return boolean indicating whether this object is selected.
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash and equality depend only on the annotation. Bearings for the same annotation with
		// different locations or selection states are equal.
		return annotation.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) { return true; }
		if (obj == null) { return false; }
		if (!(obj instanceof HomeAnnotationBearing)) { return false; }
		
		return isSameAs((HomeAnnotationBearing)obj);
	}
	
	/** Compares the objects for equality by comparing the underlying annotations. */
	public boolean isSameAs(HomeAnnotationBearing item) {
		if (item == this) { return true; }
		return annotation.equals(item.annotation);
	}
	
	/**
	 * Calculate the bearing from one Location to another
	 * 
	 * @param from Starting Location
	 * @param to Ending Location
	 * @return The bearing in radians
	 */
	static public double bearingTo(Location from, Coordinate to) {
		// Initial great-circle bearing. From (0, 0) to (0, 1), y = sin(1°) and x = 0, so atan2
		// gives π/2, which is east.
		double dLon = Math.toRadians(to.getLongitude()-from.getLongitude());
		double lat1 = Math.toRadians(from.getLatitude());
		double lat2 = Math.toRadians(to.getLatitude());
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
		return Math.atan2(y, x);
	}
}
