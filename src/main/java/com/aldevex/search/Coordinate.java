/*
 * Stores a latitude/longitude pair and measures the great-circle distance from it to another
 * Coordinate or to an Android Location, returning meters. Both distance methods use the spherical
 * law of cosines and scale the central angle by a fixed length per degree, so a Coordinate and a
 * Location at the same position give the same result. Equality compares the exact doubles, while
 * hashing uses the values scaled to millionths, which equal coordinates always share.
 */
package com.aldevex.search;

import android.location.Location;

import java.io.Serializable;

/**
 * Used by various map methods as a simplified replacement for lat/long coordinates.
 */
public class Coordinate implements Serializable {
    private double mLatitude;
    private double mLongitude;

    /**
     * Miles per degree of great-circle arc; multiplied by the meters-per-mile constant below, it
     * turns degrees into meters, about 111,190 m per degree.
     */
    private static final double MILES_PER_LATITUDE = 69.09;
    private static final double METERS_CONVERSION_DISTANCE = 1609.344;

    public Coordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * The cast truncates toward zero, so 1.5 gives 1500000 and -1.5 gives -1500000.
     */
    public int getLatitudeE6() {
        return (int) (mLatitude * 1E6);
    }

    public void setLatitude(double latitude) {
        if (mLatitude != latitude) {
            mLatitude = latitude;
        }
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getLongitudeE6() {
        return (int) (mLongitude * 1E6);
    }

    public void setLongitude(double longitude) {
        if (mLongitude != longitude) {
            mLongitude = longitude;
        }
    }

    public double getAltitude() {
        return 0;
    }

    public double distanceFromLocation(Coordinate coordinate) {
        double theta = mLongitude - coordinate.getLongitude();
        // Cosine of the central angle between the two points: sin·sin of the latitudes plus
        // cos·cos of the latitudes times cos of the longitude difference.
        double dist = Math.sin(Math.toRadians(mLatitude)) * Math.sin(Math.toRadians(coordinate.getLatitude()))
                + Math.cos(Math.toRadians(mLatitude)) * Math.cos(Math.toRadians(coordinate.getLatitude()))
                * Math.cos(Math.toRadians(theta));

        // Rounding can push the cosine slightly above 1, where acos returns NaN; clamping to 1
        // yields 0 for identical points. Example: points one degree apart on the same meridian
        // give an angle of 1, times 69.09 times 1609.344, about 111,190 m.
        dist = Math.toDegrees(Math.acos(Math.min(1.0, dist))) * MILES_PER_LATITUDE * METERS_CONVERSION_DISTANCE;

        return dist;
    }

    /**
     * Same calculation as the Coordinate overload, reading the position from an Android Location;
     * the Location's altitude plays no part.
     */
    public double distanceFromLocation(Location location) {
        double theta = mLongitude - location.getLongitude();
        double dist = Math.sin(Math.toRadians(mLatitude)) * Math.sin(Math.toRadians(location.getLatitude()))
                + Math.cos(Math.toRadians(mLatitude)) * Math.cos(Math.toRadians(location.getLatitude()))
                * Math.cos(Math.toRadians(theta));

        dist = Math.toDegrees(Math.acos(Math.min(1.0, dist))) * MILES_PER_LATITUDE * METERS_CONVERSION_DISTANCE;

        return dist;
    }

    // overriding equals() requires overriding hashCode()
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires an exact class match, so a subclass instance is never equal to a plain
        // Coordinate.
        if (o == null || Coordinate.class != o.getClass()) {
            return false;
        }

        Coordinate that = (Coordinate) o;

        // This check and the return below each behave like a plain == on one coordinate: 0.0 and
        // -0.0 count as equal, and NaN never matches.
        if (mLatitude != 0 ? mLatitude != that.mLatitude : that.mLatitude != 0) {
            return false;
        }

        return mLongitude != 0 ? mLongitude == that.mLongitude : that.mLongitude == 0;
    }

    @Override
    public int hashCode() {
        // Built from the truncated E6 values, so exactly equal coordinates, including 0.0 against
        // -0.0, get the same hash.
        return 31 * getLatitudeE6() + getLongitudeE6();
    }

    @Override
    public String toString() {
        return "(" + mLatitude + "," + mLongitude + ")";
    }
}
