package com.aldevex.search;

import android.os.Parcelable;

/**
 * A map region in degrees. Subclasses store it as corners (CoordinateRegionMinMax), as a center
 * plus spans (CoordinateRegionCenterSpan) or as a polygon (CoordinateRegionPolygon); each derives
 * the other values from what it stores.
 */
public abstract class MarketRegion implements Parcelable {

    public abstract double getMinLatitude();

    public abstract double getMinLongitude();

    public abstract double getMaxLatitude();

    public abstract double getMaxLongitude();

    public abstract double getCenterLatitude();

    public abstract double getCenterLongitude();

    /**
     * Full height of the region in degrees of latitude.
     */
    public abstract double getLatitudeDelta();

    /**
     * Full width of the region in degrees of longitude.
     */
    public abstract double getLongitudeDelta();

    public abstract boolean containsPoint(double latitude, double longitude);
}
