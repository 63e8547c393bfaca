/*
 * Describes a rectangular map region by its center and its full latitude and longitude spans, and
 * derives the corner bounds as the center plus or minus half the span. Those bounds drive
 * containsPoint. The four values travel through an Android Parcel in the same order the
 * constructor takes them. Equality and hashing both follow the boxed Double semantics of the
 * fields.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public final class CoordinateRegionCenterSpan extends MarketRegion implements Parcelable {
    /**
     * Boxed so that equals and hashCode can use Double.equals and Double.hashCode, which agree
     * with each other: here NaN equals NaN, while 0.0 and -0.0 differ.
     */
    private Double centerLatitude;
    private Double centerLongitude;
    private Double latitudeDelta;
    private Double longitudeDelta;

    public CoordinateRegionCenterSpan(double centerLatitude, double centerLongitude, double latitudeDelta, double longitudeDelta) {
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.latitudeDelta = latitudeDelta;
        this.longitudeDelta = longitudeDelta;
    }

    @Override
    public double getCenterLatitude() {
        return centerLatitude;
    }

    @Override
    public double getCenterLongitude() {
        return centerLongitude;
    }

    @Override
    public double getLatitudeDelta() {
        return latitudeDelta;
    }

    @Override
    public double getLongitudeDelta() {
        return longitudeDelta;
    }

    @Override
    public double getMinLatitude() {
        // Half the span lies on each side of the center; e.g. a center of 10 with a span of 4
        // gives 8 here and 12 from getMaxLatitude.
        return (centerLatitude - (latitudeDelta / 2));
    }

    @Override
    public double getMinLongitude() {
        return (centerLongitude - (longitudeDelta / 2));
    }

    @Override
    public double getMaxLatitude() {
        return (centerLatitude + (latitudeDelta / 2));
    }

    @Override
    public double getMaxLongitude() {
        return (centerLongitude + (longitudeDelta / 2));
    }

    @Override
    public boolean containsPoint(double latitude, double longitude) {
        // Bounds are inclusive, so a point exactly on an edge or corner counts as inside.
        if ((latitude >= getMinLatitude() && latitude <= getMaxLatitude())
                && (longitude >= getMinLongitude() && longitude <= getMaxLongitude())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Center = " + centerLatitude + ", " + centerLongitude + " span=" + latitudeDelta + ", " + longitudeDelta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoordinateRegionCenterSpan that = (CoordinateRegionCenterSpan) o;

        if (!centerLatitude.equals(that.centerLatitude)) return false;
        if (!centerLongitude.equals(that.centerLongitude)) return false;
        if (!latitudeDelta.equals(that.latitudeDelta)) return false;
        return longitudeDelta.equals(that.longitudeDelta);

    }

    @Override
    public int hashCode() {
        int result = centerLatitude.hashCode();
        result = 31 * result + centerLongitude.hashCode();
        result = 31 * result + latitudeDelta.hashCode();
        result = 31 * result + longitudeDelta.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: center latitude, center longitude,
        // latitude span, longitude span.
        out.writeDouble(centerLatitude);
        out.writeDouble(centerLongitude);
        out.writeDouble(latitudeDelta);
        out.writeDouble(longitudeDelta);
    }

    public static final Parcelable.Creator<CoordinateRegionCenterSpan> CREATOR = new Parcelable.Creator<CoordinateRegionCenterSpan>() {
        @Override
        public CoordinateRegionCenterSpan createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill the constructor
            // parameters in the order writeToParcel wrote them.
            return new CoordinateRegionCenterSpan(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public CoordinateRegionCenterSpan[] newArray(int size) {
            return new CoordinateRegionCenterSpan[size];
        }
    };
}
