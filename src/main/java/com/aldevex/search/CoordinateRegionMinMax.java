/*
 * Describes a rectangular map region by its minimum and maximum latitude and longitude. Center and
 * span are derived from those bounds on every call, so they follow any change made through the
 * setters. The four bounds travel through an Android Parcel in constructor order. Equality
 * compares the doubles with ==, and hashCode normalizes -0.0 so the two stay consistent.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class CoordinateRegionMinMax extends MarketRegion implements Parcelable {
    private double minLatitude;
    private double minLongitude;
    private double maxLatitude;
    private double maxLongitude;

    public CoordinateRegionMinMax(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    @Override
    public double getMinLatitude() {
        return minLatitude;
    }

    /**
     * The inequality check makes this a plain assignment except for signed zero. Because 0.0 !=
     * -0.0 is false, setting -0.0 over 0.0 (or the reverse) leaves the stored sign unchanged. The
     * other three setters behave the same way.
     */
    public void setMinLatitude(double minLatitude) {
        if (this.minLatitude != minLatitude) {
            this.minLatitude = minLatitude;
        }
    }

    @Override
    public double getMinLongitude() {
        return minLongitude;
    }

    public void setMinLongitude(double minLongitude) {
        if (this.minLongitude != minLongitude) {
            this.minLongitude = minLongitude;
        }
    }

    @Override
    public double getMaxLatitude() {
        return maxLatitude;
    }

    public void setMaxLatitude(double maxLatitude) {
        if (this.maxLatitude != maxLatitude) {
            this.maxLatitude = maxLatitude;
        }
    }

    @Override
    public double getMaxLongitude() {
        return maxLongitude;
    }

    public void setMaxLongitude(double maxLongitude) {
        if (this.maxLongitude != maxLongitude) {
            this.maxLongitude = maxLongitude;
        }
    }

    @Override
    public double getCenterLatitude() {
        // Midpoint of the bounds; e.g. a minimum of 10 and a maximum of 14 give a center of 12 and
        // a span of 4.
        return (minLatitude + maxLatitude) / 2;
    }

    @Override
    public double getCenterLongitude() {
        return (minLongitude + maxLongitude) / 2;
    }

    @Override
    public double getLatitudeDelta() {
        // Negative when the maximum is below the minimum; neither the constructor nor the setters
        // enforce an ordering of the bounds.
        return (maxLatitude - minLatitude);
    }

    @Override
    public double getLongitudeDelta() {
        return (maxLongitude - minLongitude);
    }

    @Override
    public boolean containsPoint(double latitude, double longitude) {
        // Inclusive on all four edges; if a minimum exceeds its maximum, no point passes.
        if ((latitude >= minLatitude && latitude <= maxLatitude)
                && (longitude >= minLongitude && longitude <= maxLongitude)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoordinateRegionMinMax coord = (CoordinateRegionMinMax) o;
        // Primitive == treats 0.0 and -0.0 as equal and NaN as unequal to everything, so a region
        // holding NaN equals only itself, through the identity check above.
        return maxLatitude == coord.maxLatitude && maxLongitude == coord.maxLongitude
                && minLatitude == coord.minLatitude &&  minLongitude == coord.minLongitude;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, so regions that equals treats as equal share a hash.
        int result = hashOf(minLatitude);
        result = 31 * result + hashOf(minLongitude);
        result = 31 * result + hashOf(maxLatitude);
        result = 31 * result + hashOf(maxLongitude);
        return result;
    }

    private static int hashOf(double value) {
        // Same bit-folding formula as Double.hashCode, applied after adding 0.0 to normalize -0.0.
        long bits = Double.doubleToLongBits(value + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        // Uses the device's default locale, so the decimal separator may be a comma; each %f
        // prints six decimals.
        return String.format(Locale.getDefault(), "[minLat, minLng, maxLat, maxLng] = %f, %f, %f, %f\n[latSpan, lngSpan] = %f, %f",
                minLatitude, minLongitude, maxLatitude, maxLongitude, getLatitudeDelta(), getLongitudeDelta());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The field order matches the constructor parameters, and createFromParcel relies on that.
        out.writeDouble(minLatitude);
        out.writeDouble(minLongitude);
        out.writeDouble(maxLatitude);
        out.writeDouble(maxLongitude);
    }

    public static final Parcelable.Creator<CoordinateRegionMinMax> CREATOR = new Parcelable.Creator<CoordinateRegionMinMax>() {
        @Override
        public CoordinateRegionMinMax createFromParcel(Parcel parcel) {
            return new CoordinateRegionMinMax(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble());
        }

        @Override
        public CoordinateRegionMinMax[] newArray(int i) {
            return new CoordinateRegionMinMax[i];
        }
    };
}
